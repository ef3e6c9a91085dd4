package com.taltarex.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Wearable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {

    private final List<String> sent = new ArrayList<>();
    private final MessageClient.OnMessageReceivedListener recorder =
            e -> sent.add(e.getPath() + " " + new String(e.getData()));
    private RunService service;

    @Before
    public void setUp() {
        Wearable.getMessageClient(Host.app()).addListener(recorder);
    }

    @After
    public void tearDown() {
        Wearable.getMessageClient(Host.app()).removeListener(recorder);
        if (service != null && service.getStatus() == RunServiceStatus.STARTED) {
            service.abort();
        }
    }

    /** Starts a run of the 20 minute plan on the phone's RunService, as RunScreen drives it without GPS. */
    private void startRun() {
        ShadowAlarmManager.setAutoSchedule(true);
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putString("playlistString", "none:0").commit();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Cursor c = new RunDatabase(Host.app()).getReadableDatabase()
                .rawQuery("select id from PlanInstance where code = ?", new String[] {"FUNT20-1"});
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        service = Host.runService();
        service.initialise();
        service.attachSession(new RunDatabase(Host.app()).loadPlan(id, false));
        service.startRun();
        service.startRunning(false);
        Host.idle();
    }

    private void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void runSendsDataEachTickAndCompletedAtEnd() {
        startRun();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        android.app.AlarmManager am = (android.app.AlarmManager) Host.app().getSystemService(android.content.Context.ALARM_SERVICE);
        System.out.println("NOW " + System.currentTimeMillis());
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) System.out.println("ALARM " + a.getTriggerAtMs() + " " + a.getType());
        run(3000);
        System.out.println("SENT " + sent);
        System.out.println("STAGE " + service.getCurrentStage().getCode() + " " + service.getStatus());
        while (service.getCurrentStage() != null) {
            service.startStage();
            Host.idle();
        }
        run(1000);
        System.out.println("SENT " + sent);
    }
}
