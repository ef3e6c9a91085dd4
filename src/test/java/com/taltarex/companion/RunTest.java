package com.taltarex.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import android.location.GpsStatus;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunTest.GpsStatusShadow.class, instrumentedPackages = "com.taltarex")
public class RunTest {

    /**
     * Android keeps the GpsStatus calls for apps that target API 30, as this one does; Robolectric
     * refuses them on any API above 30.
     */
    @Implements(LocationManager.class)
    public static class GpsStatusShadow extends ShadowLocationManager {
        final Set<GpsStatus.Listener> gpsListeners = new HashSet<>();

        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            return gpsListeners.add(listener) || true;
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
            gpsListeners.remove(listener);
        }
    }

    private RunService service;
    private RunScreen screen;
    private double lat = 51.5;
    private final java.util.List<DataSource> sounds = new java.util.ArrayList<>();

    @Before
    public void setUp() {
        ShadowAlarmManager.setAutoSchedule(true);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs().edit().putString("playlistString", "none:0").commit();
        service = Host.runService();
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
    }

    private static android.content.SharedPreferences prefs() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(Host.app());
    }

    @After
    public void tearDown() {
        if (service.getStatus() == RunServiceStatus.STARTED) {
            service.abort();
        }
    }

    private long instance(String code) {
        Cursor c = new RunDatabase(Host.app()).getReadableDatabase()
                .rawQuery("select id from PlanInstance where code = ?", new String[] {code});
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    private void open(Intent intent) {
        screen = Robolectric.buildActivity(RunScreen.class, intent).setup().get();
        idle();
        service.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 1);
    }

    private void ttsReady() {
        shadowOf(service.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
    }

    private void fix(double metres) {
        lat += metres / 111195.0;
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(0);
        l.setAccuracy(5);
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        l.setTime(org.robolectric.shadows.ShadowSystem.currentTimeMillis());
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(l);
        long u = android.os.SystemClock.uptimeMillis();
        idle();
        System.out.println("FIX advanced " + (android.os.SystemClock.uptimeMillis() - u));
    }

    /** Runs what is due, past the next frame (a pending layout holds the queue until then). */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private void run(long ms) {
        long u = android.os.SystemClock.uptimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        System.out.println("RUN advanced " + (android.os.SystemClock.uptimeMillis() - u));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void distancePlanRunsToSavedCompletion() {
        prefs().edit().putString("openMode", "RUN").commit();
        long instanceId = instance("FUN1K-1");
        open(new Intent(Host.app(), RunScreen.class).putExtra("planinstance", instanceId));
        ttsReady();
        fix(0);
        System.out.println("ANNOUNCER " + service.announcer + " " + service.getStatus());
        screen.resumeButton.performClick();
        idle();
        for (int i = 0; i < 31; i++) {
            run(10000);
            fix(0);
            System.out.println("T " + i + " " + service.getCurrentStage().getCode() + " " + text(R.id.runTimeValue) + " " + text(R.id.runDistanceValue));
        }
        for (int i = 0; i < 22; i++) {
            run(10000);
            fix(50);
            System.out.println("T " + i + " " + service.getCurrentStage().getCode() + " " + text(R.id.runTimeValue) + " " + text(R.id.runDistanceValue)+ " " + text(R.id.currentPaceValue));
        }
        for (int i = 0; i < 3; i++) {
            run(10000);
            fix(0);
            System.out.println("T " + i + " " + service.getCurrentStage().getCode() + " " + text(R.id.runTimeValue) + " " + text(R.id.runDistanceValue)+ " " + text(R.id.currentPaceValue));
        }
        System.out.println("SPOKEN " + shadowOf(service.tts).getSpokenTextList());
        for (org.robolectric.shadows.ShadowLog.LogItem li : org.robolectric.shadows.ShadowLog.getLogs()) if (li.tag.equals("GPS") || li.tag.equals("FILTER") || li.tag.equals("STAGE")) System.out.println("LOG " + li.msg);
        System.out.println("CANCEL VISIBLE " + screen.cancelButton.getVisibility());
        screen.cancelButton.performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        System.out.println("STATUS " + service.getStatus());
        System.out.println("SPOKEN " + shadowOf(service.tts).getSpokenTextList());
        System.out.println("NEXT " + shadowOf(screen).getNextStartedActivity());
    }

    @org.junit.Ignore @Test
    public void timePlanRunsByAlarms() {
        open(new Intent(Host.app(), RunScreen.class).putExtra("planinstance", instance("FUN1K-1")));
        System.out.println("STATUS " + service.getStatus());
        ttsReady();
        fix(0);
        System.out.println("STATUS " + service.getStatus());
        long t0 = System.nanoTime(); run(10000); System.out.println("IDLE-READY ms " + (System.nanoTime() - t0) / 1000000);
        screen.resumeButton.performClick();
        idle();
        System.out.println("STATUS " + service.getStatus() + " stage " + service.getCurrentStage().getCode());
        android.app.AlarmManager am = (android.app.AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        System.out.println("NOW " + System.currentTimeMillis() + " elapsed " + PausableTimer.getInstance().getElapsed());
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) System.out.println("ALARM " + a.getTriggerAtMs() + " " + a.getType());
        run(10000);
        System.out.println("NOW " + System.currentTimeMillis() + " elapsed " + PausableTimer.getInstance().getElapsed());
        t0 = System.nanoTime(); screen.displayController.stopUpdates(); run(10000); System.out.println("IDLE-STARTED-NODISPLAY ms " + (System.nanoTime() - t0) / 1000000);
        t0 = System.nanoTime(); run(10000); System.out.println("IDLE-STARTED-NODISPLAY ms " + (System.nanoTime() - t0) / 1000000);
        screen.displayController.startUpdates();
        t0 = System.nanoTime(); run(10000); System.out.println("IDLE-STARTED-DISPLAY ms " + (System.nanoTime() - t0) / 1000000);
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(Duration.ofMillis(1000));
        t0 = System.nanoTime(); run(10000); System.out.println("IDLE-STARTED-DISPLAY-SLOWFRAMES ms " + (System.nanoTime() - t0) / 1000000);
        for (int i = 0; i < 3; i++) {
            run(10000);
            fix(40);
        }
        System.out.println("STATUS " + service.getStatus() + " stage " + service.getCurrentStage().getCode()
                + " " + text(R.id.runTimeValue) + " " + text(R.id.runDistanceValue));
        System.out.println("SPOKEN " + ShadowTextToSpeech.getLastTextToSpeechInstance());
        System.out.println("SPOKEN " + shadowOf(service.tts).getSpokenTextList());
    }
}
