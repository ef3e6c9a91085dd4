/*
 * Tests the phone and the watch in one Robolectric process. On the phone, RunService sends a
 * "/run" message of eleven '|' fields on each tick and "/completed" when the run ends. On the
 * watch, DataLayerListenerService posts a notification with wearable actions and rebroadcasts the
 * data as com.taltarex.companion.BCAST, which RunStatsActivity and RunWatchFaceService follow.
 * Every message is copied into sent, so the tests can assert on them. A test sends or starts a run
 * before startWatch, because the watch's service is only started by the first message it gets.
 * Time moves forward only through tick.
 */
package com.taltarex.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.taltarex")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchTest {

    /**
     * Eleven fields, the count the run test checks. Tests vary it by replacing one field's text
     * ("142", "01:05", "HIGH"), each of which occurs only once in the string.
     */
    private static final String DATA = "01:05|06:05|0.21|0.9|9:40|9:20|Run|3|142|HIGH|9:30";

    /** Every message sent between phone and watch, as "path data", heard on the phone's side and the watch's. */
    private final List<String> sent = new ArrayList<>();
    /**
     * Joins path and data with a space, so a message with empty data is recorded as "/completed "
     * or "/pause " with a trailing space, which is the form the assertions compare against.
     */
    private final MessageClient.OnMessageReceivedListener recorder =
            e -> sent.add(e.getPath() + " " + new String(e.getData()));
    /**
     * Created in setUp, so messages that reach the watch's side pass through its onMessageReceived
     * into the same recorder.
     */
    private final ServiceController<WearableListenerService> watchRecorder = ServiceController.of(new WearableListenerService() {
        @Override
        public void onMessageReceived(MessageEvent e) {
            recorder.onMessageReceived(e);
        }
    }, null);
    /**
     * Each of these is set only by a test that uses it (startRun, startWatch), so tearDown checks
     * for null.
     */
    private RunService service;
    private ServiceController<DataLayerListenerService> watch;

    @Before
    public void setUp() {
        // The listener is removed in tearDown, so it doesn't outlive this test instance and its
        // list.
        Wearable.getMessageClient(Host.app()).addListener(recorder);
        watchRecorder.create();
    }

    @After
    public void tearDown() {
        Wearable.getMessageClient(Host.app()).removeListener(recorder);
        watchRecorder.destroy();
        if (watch != null) {
            watch.destroy();
        }
        // A run that the test ended, or never started, is left alone; only one still STARTED is
        // aborted.
        if (service != null && service.getStatus() == RunServiceStatus.STARTED) {
            service.abort();
        }
    }

    /** Starts the 20 minute plan on the phone's RunService as RunScreen does when GPS is off. */
    private void startRun() {
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putString("playlistString", "none:0").commit();
        // Any media source reports a 300 ms length with no preparation delay, so the shadow player
        // can play whatever the run asks for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // The FUNT20-1 row comes from the database the app builds; moveToFirst and getLong(0)
        // expect it to be there.
        Cursor c = new RunDatabase(Host.app()).getReadableDatabase()
                .rawQuery("select id from PlanInstance where code = ?", new String[] {"FUNT20-1"});
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        service = Host.runService();
        // The same order RunScreen uses: initialise, attach the loaded plan, start the run, then
        // start running. The final idle lets the work these steps posted run.
        service.initialise();
        service.attachSession(new RunDatabase(Host.app()).loadPlan(id, false));
        service.startRun();
        service.startRunning(false);
        Host.idle();
    }

    /** One second passes and the alarms then due go off, as Android's AlarmManager fires them. */
    private void tick() {
        // Moves the main looper's clock on by one second, then fires each alarm whose trigger time
        // is at or before the new clock. The last idle runs whatever the fired alarms posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() <= ShadowSystem.currentTimeMillis()) {
                alarms.fireAlarm(alarm);
            }
        }
        Host.idle();
    }

    /** Sends a message from the phone to the connected node, on a client built on RunService as RunTracker's is. */
    private void send(String path, String data) {
        // A fresh RunService from Host.runService backs each client. The idle after connect lets
        // the connection finish before await. Only the first connected node gets the message.
        GoogleApiClient client = new GoogleApiClient.Builder(Host.runService()).addApi(Wearable.API).build();
        client.connect();
        Host.idle();
        String node = Wearable.NodeApi.getConnectedNodes(client).await().getNodes().get(0).getId();
        Wearable.MessageApi.sendMessage(client, node, path, data.getBytes());
        Host.idle();
    }

    /** Starts the watch's listener service the way the wearable layer starts it for a message. */
    private void startWatch() {
        Intent start;
        // Skips services started for other components until one for DataLayerListenerService comes
        // up. It is started with flags 0 and start id 1.
        do {
            start = shadowOf(Host.app()).getNextStartedService();
        } while (!start.getComponent().getClassName().equals(DataLayerListenerService.class.getName()));
        watch = Robolectric.buildService(DataLayerListenerService.class, start).create().startCommand(0, 1);
        Host.idle();
    }

    private static Notification notification() {
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The run notification is expected to be the first one posted.
        return shadowOf(nm).getAllNotifications().get(0);
    }

    private static Notification.Action action(String title) {
        // Looks among the wearable actions, not the notification's own actions. A missing title
        // fails the test.
        for (Notification.Action a : new Notification.WearableExtender(notification()).getActions()) {
            if (a.title.toString().equals(title)) {
                return a;
            }
        }
        throw new AssertionError("no action " + title);
    }

    private static String lastBroadcastData() {
        List<Intent> all = shadowOf(Host.app()).getBroadcastIntents();
        Intent last = all.get(all.size() - 1);
        // Only the most recent broadcast counts, and it must be the watch's data broadcast.
        assertEquals("com.taltarex.companion.BCAST", last.getAction());
        return last.getStringExtra("data");
    }

    @Test
    public void runSendsDataEachTickAndCompletedAtEnd() {
        startRun();
        tick();
        tick();
        List<String> times = new ArrayList<>();
        for (String message : sent) {
            assertTrue(message, message.startsWith("/run "));
            // Drops the five characters of "/run " and splits with limit -1, so trailing empty
            // fields are kept and the count stays exactly 11.
            String[] fields = message.substring(5).split("\\|", -1);
            assertEquals(11, fields.length);
            assertEquals("WU", fields[RunStatsFragment.SPLIT_STAGELABEL]);
            times.add(fields[RunStatsFragment.SPLIT_TIME]);
        }
        // Two ticks give at least the 00:01 and 00:02 messages, all while the stage label is WU.
        assertTrue(times.toString(), times.contains("00:01") && times.contains("00:02"));

        // Starting stages until none is current takes the plan to its end, and the last message
        // must then be "/completed " with empty data.
        while (service.getCurrentStage() != null) {
            service.startStage();
        }
        Host.idle();
        assertEquals("/completed ", sent.get(sent.size() - 1));
    }

    @Test
    public void watchNotifiesThenRelaysDataAndClearsOnCompleted() {
        // Sent before the watch's service exists; startWatch then runs it with the intent this
        // message caused.
        send("/run", DATA);
        startWatch();
        Notification n = notification();
        assertEquals("Run in progress", shadowOf(n).getContentTitle());
        List<String> titles = new ArrayList<>();
        for (Notification.Action a : new Notification.WearableExtender(n).getActions()) {
            titles.add(a.title.toString());
        }
        assertEquals(List.of("Show Stats", "Pause / Resume", "Skip Interval"), titles);

        send("/run", DATA.replace("142", "150"));
        // A later message reaches the running service, which rebroadcasts the data unchanged.
        // "/completed" becomes the bare text "completed" and cancels the notification.
        assertEquals(DATA.replace("142", "150"), lastBroadcastData());
        send("/completed", "");
        assertEquals("completed", lastBroadcastData());
        NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void statsScreenShowsPagesAndFollowsData() throws Exception {
        send("/run", DATA);
        startWatch();
        // Firing the action starts RunStatsActivity; building it from that intent is what shows
        // the stats screen.
        action("Show Stats").actionIntent.send();
        Intent open = shadowOf(Host.app()).getNextStartedActivity();
        RunStatsActivity stats = Robolectric.buildActivity(RunStatsActivity.class, open).setup().get();
        Host.idle();
        assertEquals(3, stats.getFragmentManager().getFragments().size());
        View page = stats.adapter.runStatsFragment.getView();
        // The run page's intTime shows the first field of the data, so changing "01:05" to "01:06"
        // must show up in the same view.
        assertEquals("01:05", ((TextView) page.findViewById(R.id.intTime)).getText().toString());

        send("/run", DATA.replace("01:05", "01:06"));
        assertEquals("01:06", ((TextView) page.findViewById(R.id.intTime)).getText().toString());

        send("/completed", "");
        // "/completed" closes the stats screen.
        assertTrue(stats.isFinishing());
    }

    /** Shows the run watch face, as the watch does when it is the chosen face. */
    private static CanvasWatchFaceService.Engine showFace() {
        RunWatchFaceService face = Robolectric.buildService(RunWatchFaceService.class).create().get();
        // onCreate with the engine's own surface holder, made visible, then invalidate and idle so
        // that a first frame is drawn.
        CanvasWatchFaceService.Engine engine = (CanvasWatchFaceService.Engine) face.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        engine.invalidate();
        Host.idle();
        return engine;
    }

    @Test
    public void watchFaceDrawsStatsOnlyWhileRunDataArrives() {
        CanvasWatchFaceService.Engine engine = showFace();
        assertTrue(engine.getWatchFaceStyle().getShowSystemUiTime());
        // With no run data the system time shows and the centre pixel (160, 160) is black.
        assertEquals(Color.BLACK, engine.getLastFrame().getPixel(160, 160));

        Host.app().sendBroadcast(new Intent("com.taltarex.companion.BCAST").putExtra("data", DATA));
        Host.idle();
        assertFalse(engine.getWatchFaceStyle().getShowSystemUiTime());
        Bitmap frame = engine.getLastFrame();
        assertEquals(Color.WHITE, frame.getPixel(160, 160));
        int ink = 0;
        // Scans the top 160 by 40 pixel strip row by row: i maps to (i % 160, i / 160), so i = 165
        // is pixel (5, 1). Any pixel that isn't white counts as ink.
        for (int i = 0; i < 160 * 40; i++) {
            ink += frame.getPixel(i % 160, i / 160) == Color.WHITE ? 0 : 1;
        }
        assertTrue("the stage action is drawn", ink > 0);

        Host.app().sendBroadcast(new Intent("com.taltarex.companion.BCAST").putExtra("data", "completed"));
        Host.idle();
        assertTrue(engine.getWatchFaceStyle().getShowSystemUiTime());
        assertEquals(Color.BLACK, engine.getLastFrame().getPixel(160, 160));
    }

    @Test
    public void watchButtonsPauseResumeAndSkipTheRun() throws Exception {
        startRun();
        tick();
        // Started after the first tick's "/run" message; the second tick then sends data that the
        // face takes.
        startWatch();
        CanvasWatchFaceService.Engine face = showFace();
        tick();
        assertFalse(face.getWatchFaceStyle().getShowSystemUiTime());
        action("Pause / Resume").actionIntent.send();
        Host.idle();
        // The watch's Pause / Resume action reaches the phone as "/pause " and pauses the timer.
        // The stats screen's pause label then resumes it, so the two act as one toggle.
        assertTrue(sent.contains("/pause "));
        assertTrue(PausableTimer.getInstance().isPaused());

        action("Show Stats").actionIntent.send();
        RunStatsActivity stats = Robolectric.buildActivity(RunStatsActivity.class,
                shadowOf(Host.app()).getNextStartedActivity()).setup().get();
        View actions = stats.adapter.actionsFragment.getView();
        actions.findViewById(R.id.pauseLabel).performClick();
        Host.idle();
        assertFalse(PausableTimer.getInstance().isPaused());

        String stage = service.getCurrentStage().getCode();
        actions.findViewById(R.id.skipLabel).performClick();
        Host.idle();
        assertTrue(sent.contains("/skip "));
        // The skip label sends "/skip " and moves the phone's run to another stage, while the face
        // keeps showing the run.
        assertNotEquals(stage, service.getCurrentStage().getCode());
        assertFalse("the face still shows the run", face.getWatchFaceStyle().getShowSystemUiTime());
    }

    @Test
    public void watchFaceTakesDataWithAnEmptyOrMissingZone() {
        CanvasWatchFaceService.Engine engine = showFace();
        // Empties the zone field in one case, and in the other cuts the data just before "|HIGH",
        // leaving nine fields. The face must still show run data after both.
        for (String data : new String[] {DATA.replace("HIGH", ""), DATA.substring(0, DATA.indexOf("|HIGH"))}) {
            Host.app().sendBroadcast(new Intent("com.taltarex.companion.BCAST").putExtra("data", data));
            Host.idle();
        }
        assertFalse(engine.getWatchFaceStyle().getShowSystemUiTime());
    }
}
