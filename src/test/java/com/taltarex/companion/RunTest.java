/*
 * Drives whole runs end to end. Each test sets preferences, starts RunScreen with an intent and
 * then hands the started-service intent to the service by calling onStartCommand itself. Time
 * moves only when the test runs the main looper for a span, and alarms are auto-scheduled, so
 * timed stages end as that span passes. GPS fixes are pushed through the shadow LocationManager,
 * and speech and sounds are read back from the service's shadow TextToSpeech and the recorded
 * media players. tearDown stops the sync server, clears its URL property and aborts a run that is
 * still STARTED, so no run carries into the next test.
 */
package com.taltarex.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.wearable.MessageEvent;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taltarex.companion.announce.AnnouncePrefActivity;
import com.taltarex.stubserver.SyncServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * A run as the app runs it: RunScreen started with a plan, bound to RunService; locations come
 * from the shadow LocationManager, time from the looper and the alarms the service sets (the
 * app's own classes are instrumented so that their wall clock is the looper's), speech from the
 * shadow TextToSpeech.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunTest.GpsStatusShadow.class, instrumentedPackages = "com.taltarex")
public class RunTest {

    /**
     * Android keeps the GpsStatus calls for apps that target API 30, as this one does; Robolectric
     * refuses them on any API above 30.
     */
    @Implements(LocationManager.class)
    public static class GpsStatusShadow extends ShadowLocationManager {
        /**
         * Registered listeners are kept here, so a test can fire GPS status events at them by
         * hand.
         */
        final Set<GpsStatus.Listener> gpsListeners = new HashSet<>();

        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            // add returns false for a duplicate, but "|| true" makes the call always report
            // success.
            return gpsListeners.add(listener) || true;
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
            gpsListeners.remove(listener);
        }

        /** No satellites in view. */
        @Implementation
        protected GpsStatus getGpsStatus(GpsStatus status) {
            // A status passed in is returned unchanged; otherwise an empty GpsStatus is made
            // through GpsStatus's static createEmpty, called by reflection.
            return status != null ? status
                    : ReflectionHelpers.callStaticMethod(GpsStatus.class, "createEmpty");
        }
    }

    /**
     * Timed custom plan with 60000 ms runs and walks and two reps. Its stages go WU, 1, 1R, 2,
     * each lasting 60 s in the tests that time it.
     */
    private static final String CUSTOM_TIME = "{\"name\":\"Custom Intervals\",\"mode\":\"TIME\","
            + "\"warmup\":1,\"reps\":2,\"time\":60000,\"walktime\":60000,\"cooldown\":1}";

    private RunService service;
    private RunScreen screen;
    private ActivityController<RunScreen> controller;
    /**
     * Current latitude; fix() moves it north, so each fix is measured from the last one.
     */
    private double lat = 51.5;
    /**
     * Shadows of every MediaPlayer the app creates, filled in by the create listener so that
     * playing() can search them.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // Auto-scheduling makes the alarms the service sets fire as the looper clock passes them,
        // which is how timed stages end.
        ShadowAlarmManager.setAutoSchedule(true);
        // Every media source reports a 300 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Default playlist for each test; the music tests replace it with an album or ext value.
        prefs().putString("playlistString", "none:0").commit();
        service = Host.runService();
    }

    @After
    public void tearDown() {
        SyncServer.stop();
        System.clearProperty("server.url");
        // Aborts only a run that is still STARTED, leaving finished or already aborted runs alone.
        if (service.getStatus() == RunServiceStatus.STARTED) {
            service.abort();
        }
    }

    private static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Host.app()).edit();
    }

    /**
     * Id of the PlanInstance row with that code; getLong throws if no such row exists.
     */
    private static long instance(String code) {
        try (Cursor c = new RunDatabase(Host.app()).getReadableDatabase()
                .rawQuery("select id from PlanInstance where code = ?", new String[] {code})) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** Starts RunScreen as PlanChooserScreen does, and the service as Android does. */
    private void start(long planInstance) {
        start(new Intent(Host.app(), RunScreen.class).putExtra("planinstance", planInstance));
    }

    /** Starts RunScreen as CustomRun does. */
    private void startCustom(String json) {
        // Long.MAX_VALUE as planinstance, with the plan itself parsed from JSON by Gson into
        // CustomPlanDef and passed as a parcel.
        start(new Intent(Host.app(), RunScreen.class).putExtra("planinstance", Long.MAX_VALUE)
                .putExtra("customplan", (Parcelable) new Gson().fromJson(json, CustomPlanDef.class)));
    }

    /** A custom plan whose runner turns GPS off in the GPS wait dialog. */
    private void startWithoutGps(String json) {
        startCustom(json);
        // The first positive button closes the plan dialog, which offers GPS as optional, and the
        // second confirms "Disable GPS".
        answer(DialogInterface.BUTTON_POSITIVE);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    private void start(Intent intent) {
        // setup takes the screen through create, start, resume and visible, and idle then runs
        // what it posted, including the start of the service.
        controller = Robolectric.buildActivity(RunScreen.class, intent).setup();
        screen = controller.get();
        idle();
        // The intent the screen started is delivered by hand, with start id 1, to the service
        // setUp got from Host.runService.
        service.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 1);
    }

    /** The TTS engine answers the init. */
    private void tts(int status) {
        // Calls the engine's init listener with the status. SUCCESS enables speech, and ERROR
        // leads to the warning dialog that withoutSpeechTheStageSoundsPlay checks.
        shadowOf(service.tts).getOnInitListener().onInit(status);
        idle();
    }

    /** GPS plans: speech and a first fix, then the runner presses start. */
    private void ready() {
        tts(TextToSpeech.SUCCESS);
        // The first fix, at the current latitude, ends the wait for GPS.
        fix(0);
        screen.resumeButton.performClick();
        idle();
    }

    /** A GPS fix this many metres north of the last. */
    private void fix(double metres) {
        // About 111195 m per degree of latitude.
        lat += metres / 111195.0;
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(0);
        l.setAccuracy(5);
        // The wall time and the elapsed realtime both come from the shadow clocks, so the service
        // sees the fix as current.
        l.setTime(ShadowSystem.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(l);
        idle();
    }

    private static LocationManager locationManager() {
        return (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Runs for ms, moving every 10 s by the given metres (none: no fixes). */
    private void runFor(long ms, double metresPer10s) {
        // Steps of 10 s, with ms rounded up to a multiple of 10000; 25000, for example, gives
        // three steps, 30 s in all.
        for (long t = 0; t < ms; t += 10000) {
            run(10000);
            // A negative distance sends no fix, so GPS goes quiet for the span.
            if (metresPer10s >= 0) {
                fix(metresPer10s);
            }
        }
    }

    /** As runFor, with the screen off (its redraws make long runs slow here). */
    private void away(long ms, double metresPer10s) {
        // The controller is paused so the screen stops redrawing; resume and idle then bring the
        // display up to date for the assertions.
        controller.pause();
        runFor(ms, metresPer10s);
        controller.resume();
        idle();
    }

    /** Runs what is due now or within the next frame. */
    private static void idle() {
        // 20 ms of looper time covers work due now and one frame.
        run(20);
    }

    private static void run(long ms) {
        // idleFor moves the looper's clock on by the span and runs everything that falls due
        // within it, alarms included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private List<String> spoken() {
        return shadowOf(service.tts).getSpokenTextList();
    }

    private String stage() {
        return service.getCurrentStage().getCode();
    }

    private static boolean shows(View view, String text) {
        // contentEquals compares the characters of the CharSequence, so a styled text still
        // matches a plain String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void answer(int button) {
        // Clicks a button of the latest dialog and lets the looper run what the click posted.
        dialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void chosenPlanShowsItsDescriptionAsksForLocationAndWaitsForGps() {
        shadowOf(Host.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(instance("FUN1K-1"));
        AlertDialog plan = dialog();
        assertEquals("1K Fun Run", shadowOf(plan).getTitle());
        assertEquals("Five-minute warm-up walk, then run 0.6 miles.", shadowOf(plan).getMessage());
        // 502 is the request code the screen uses when it asks for the location permission.
        assertEquals(502, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertEquals(RunServiceStatus.INITIALISED, service.getStatus());

        // Granting the permission through onRequestPermissionsResult moves the service from
        // INITIALISED to WAITING_GPS.
        screen.onRequestPermissionsResult(502, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(RunServiceStatus.WAITING_GPS, service.getStatus());
        // Closes the plan description, which brings up the GPS wait dialog.
        answer(DialogInterface.BUTTON_POSITIVE);
        AlertDialog gps = dialog();
        assertEquals("Waiting for GPS FIX", shadowOf(gps).getTitle());
        assertEquals("Cancel and exit", gps.getButton(DialogInterface.BUTTON_POSITIVE).getText());

        // Speech ready plus a first fix closes the wait dialog, makes the service READY and shows
        // the start button.
        tts(TextToSpeech.SUCCESS);
        fix(0);
        assertFalse(gps.isShowing());
        assertEquals(RunServiceStatus.READY, service.getStatus());
        assertEquals(View.VISIBLE, screen.resumeButton.getVisibility());
        assertEquals("Ready", text(R.id.textView1));
    }

    @Test
    public void timeStagesEndByAlarmWhilePauseSkipAndAbortWork() {
        startCustom(CUSTOM_TIME);
        // This plan's first dialog offers GPS as optional, and its positive button leads on to
        // "Disable GPS".
        assertTrue(shows(dialog().getWindow().getDecorView(), "GPS tracking is optional for this plan"));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Disable GPS", shadowOf(dialog()).getTitle());
        answer(DialogInterface.BUTTON_POSITIVE);
        tts(TextToSpeech.SUCCESS);
        assertEquals(RunServiceStatus.READY, service.getStatus());
        screen.resumeButton.performClick();
        idle();
        assertEquals("WU", stage());
        // The 60 s warm-up ends by alarm, so the stage is 1.
        away(60000, -1);
        assertEquals("1", stage());
        assertTrue(spoken().contains("Start running now"));
        screen.pauseButton.performClick();
        assertEquals("Resume", screen.pauseButton.getText());
        assertTrue(spoken().contains("Paused"));
        // During 90 s of pause the stage and the run clock stay at 01:00, so the pause pushes the
        // stage's alarm back.
        away(90000, -1);
        assertEquals("1", stage());
        assertEquals("01:00", text(R.id.runTimeValue));
        screen.pauseButton.performClick();
        // 60 s after resuming, the run interval ends: 1R at 02:00 of run time, with the 90 s
        // paused left out.
        away(60000, -1);
        assertEquals("1R", stage());
        assertEquals("02:00", text(R.id.runTimeValue));

        screen.skipButton.performClick();
        assertEquals("Skip interval", shadowOf(dialog()).getTitle());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2", stage());
        // A wearable message on the /pause path reaches the service, and the screen's pause button
        // turns to Resume.
        service.onMessageReceived(new MessageEvent() {
            public String getPath() { return "/pause"; }
            public byte[] getData() { return new byte[0]; }
        });
        idle();
        assertEquals("Resume", screen.pauseButton.getText());

        screen.abortButton.performClick();
        assertEquals("Abort Run", shadowOf(dialog()).getTitle());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(RunServiceStatus.ABORTED, service.getStatus());
        // Confirming the abort finishes the screen and stops RunService.
        assertTrue(screen.isFinishing());
        assertEquals(RunService.class.getName(),
                shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void distanceStageEndsByLocationsAndFinishSavesTheRun() throws Exception {
        // SyncServer.start returns its URL, which goes into server.url so that the finished run is
        // posted there; tearDown stops the server again.
        System.setProperty("server.url", SyncServer.start());
        // openMode RUN ends the plan with an open run, stage OR. The mfp_access token goes with
        // the post that the test reads at the end.
        prefs().putString("openMode", "RUN").putString("mfp_access", "tok").commit();
        long instanceId = instance("FUN1K-1");
        start(instanceId);
        ready();
        // Five minutes of warm-up with no fixes.
        away(300000, -1);
        assertEquals("1", stage());
        assertEquals("Start running now", text(R.id.messageText));

        // 100 s at 50 m per 10 s makes 500 m, shown as 0.31 miles, and 5 m/s is a pace of about
        // 1609 / 5 = 322 s a mile, shown as 05:22.
        away(100000, 50);
        assertEquals("0.31", text(R.id.runDistanceValue));
        assertEquals("05:22", text(R.id.currentPaceValue));
        assertTrue(spoken().contains("You are half way"));
        // 110 s more brings 1050 m, past the run's 0.6 miles, so the plan opens the OR stage,
        // which has a finish button and no skip button.
        away(110000, 50);
        assertEquals("OR", stage());
        assertTrue(spoken().contains("Continue running, until you are ready to finish"));
        assertEquals(View.VISIBLE, screen.finishButton.getVisibility());
        assertEquals(View.GONE, screen.skipButton.getVisibility());
        // The clock keeps running in the open stage while fixes come in.
        String clock = text(R.id.runTimeValue);
        runFor(30000, 50);
        assertNotEquals(clock, text(R.id.runTimeValue));

        screen.finishButton.performClick();
        assertEquals("Finish Run", shadowOf(dialog()).getTitle());
        answer(DialogInterface.BUTTON_POSITIVE);
        // One second lets the closing speech play and the history screen start.
        run(1000);
        assertTrue(spoken().contains("Well done, you have completed your run today."));
        Intent history = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlanHistory.class.getName(), history.getComponent().getClassName());
        assertTrue(history.getBooleanExtra("newRun", false));

        RunDatabase db = new RunDatabase(Host.app());
        // The history intent carries the id of the saved completion.
        PlanCompletion run = db.loadCompletion(history.getLongExtra("plancompletionid", 0));
        assertEquals(3, run.getStages().size());
        assertTrue(run.getStages().get(1).getAccumDistance() > 1000);
        // The warm-up's 300000 ms, within 100 ms.
        assertEquals(300000, run.getStages().get(0).getAccumTime(), 100);
        // One fix per 10 s over 210 s of running, plus the open run's 30 s and the first fix,
        // gives more than 20 points.
        assertTrue(run.getMapdata().getLocations().size() > 20);
        assertTrue(run.getDataRecord().getDataPoints().size() > 20);
        try (Cursor c = db.getReadableDatabase().rawQuery(
                "select completed from PlanInstance where id = ?", new String[] {"" + instanceId})) {
            c.moveToFirst();
            assertNotNull(c.getString(0));
        }
        // Waits until the sync server has recorded a request on the client API path.
        ServerTest.waitFor(() -> !SyncServer.received("/client_api/json/1.0.0").isEmpty());
        JsonObject post = JsonParser.parseString(SyncServer.received("/client_api/json/1.0.0").get(0).text())
                .getAsJsonObject();
        // The post gives distance in kilometres, and duration is compared with the total time
        // within 100.
        assertEquals(run.getTotalDistance() / 1000, post.get("distance").getAsFloat(), 0.01);
        assertEquals(run.getTotalTime(), post.get("duration").getAsFloat(), 100);
        assertTrue(run.getTotalDistance() > 1000);
    }

    @Test
    public void slowPaceSoundsTheAlarmAndLostGpsIsAnnounced() {
        // The pace alarm is set at 5. At 50 m per 10 s the pace is about 5:22 a mile, slower than
        // that, so after 30 s the low alarm sound is playing.
        prefs().putBoolean("alarmPaceEnabled", true).putFloat("alarmPace", 5f).commit();
        startCustom("{\"name\":\"Fun\",\"mode\":\"DISTANCE\",\"warmup\":0,\"reps\":1,"
                + "\"distance\":2000,\"cooldown\":1,\"funRun\":true}");
        ready();
        runFor(30000, 50);
        assertEquals("1", stage());
        assertTrue(playing(R.raw.alarm_low));

        // 40 s with no fixes. The satellite-status event is then fired at every listener held by
        // GpsStatusShadow, and the loss of signal is spoken.
        runFor(40000, -1);
        for (GpsStatus.Listener l : ((GpsStatusShadow) Shadow.extract(locationManager())).gpsListeners) {
            l.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
        idle();
        assertTrue(spoken().contains("Lost GPS signal"));
        // 2 s later, one fix brings the "Restored GPS signal" message.
        run(2000);
        fix(50);
        assertTrue(spoken().contains("Restored GPS signal"));
    }

    /**
     * True if any created player has the raw resource as its source and is in the STARTED state.
     */
    private boolean playing(int sound) {
        for (ShadowMediaPlayer player : players) {
            if (player.getSourceResId() == sound && player.getState() == ShadowMediaPlayer.State.STARTED) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void withoutSpeechTheStageSoundsPlay() {
        startWithoutGps(CUSTOM_TIME);
        // With the engine failing, the screen warns about speech. Once the warning is closed, the
        // stage sounds play instead: the warm-up sound at start, the run sound after 60 s.
        tts(TextToSpeech.ERROR);
        assertEquals("Spoken announcements could not be enabled. Please check your Text-to-speech "
                + "settings, and try restarting your phone", shadowOf(dialog()).getMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        screen.resumeButton.performClick();
        idle();
        assertTrue(playing(R.raw.warmup));
        away(60000, -1);
        assertEquals("1", stage());
        assertTrue(playing(R.raw.run));
    }

    @Test
    public void statsChosenInAnnouncementSettingsAreSpoken() {
        ActivityController<AnnouncePrefActivity> settings =
                Robolectric.buildActivity(AnnouncePrefActivity.class).setup();
        ListView list = settings.get().getListView();
        shadowOf(list).populateItems();
        // Clicking the enable boxes flips the two items' saved state, and the Pace Target settings
        // button opens a time picker.
        row(list, "Average Pace").findViewById(R.id.playstatus_enabled).performClick();
        row(list, "Total Time").findViewById(R.id.playstatus_enabled).performClick();
        row(list, "Pace Target").findViewById(R.id.settings_button).performClick();
        // 8:30 on the picker is stored as alarmPace 8.5, minutes and a fraction.
        TimePicker picker = (TimePicker) shadowOf(dialog()).getView();
        picker.setHour(8);
        picker.setMinute(30);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The settings screen goes through pause, stop and destroy before its preferences are
        // read.
        settings.pause().stop().destroy();
        SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(Host.app());
        assertEquals(8.5f, saved.getFloat("alarmPace", 0), 0.01f);
        // The stored announcement list names the chosen classes by their nested names under
        // Announcers.
        assertTrue(saved.getString("announcements", "").contains("Announcers$TotalTime"));
        assertFalse(saved.getString("announcements", "").contains("Announcers$AveragePace"));

        startWithoutGps(CUSTOM_TIME);
        tts(TextToSpeech.SUCCESS);
        screen.resumeButton.performClick();
        // 120 s covers the 60 s warm-up and the 60 s run, so the stage is 1R. The total time
        // chosen above has been spoken, along with the warm-up start.
        away(120000, -1);
        assertEquals("1R", stage());
        assertTrue(spoken().toString(), spoken().contains("Start your warmup now"));
        assertTrue(spoken().toString(), spoken().contains("Total time 1 minute . "));
    }

    @Test
    public void queuedSpeechKeepsPriorityOrderAndTheClosingWordsRestoreTheVolume() {
        AudioManager audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
        // Music volume is set to 1 before the run, and both later checks show it at 1 again once
        // speech has ended.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        startWithoutGps(CUSTOM_TIME);
        tts(TextToSpeech.SUCCESS);
        // Queued together, priorities 1, 1, 5, 3 are spoken as First, Second, Three, Five: lower
        // numbers first, and equal numbers in arrival order.
        service.announcer.notify("First", 1, false, false, false);
        service.announcer.notify("Second", 1, false, false, false);
        service.announcer.notify("Five", 5, false, false, false);
        service.announcer.notify("Three", 3, false, false, false);
        idle();
        List<String> said = spoken();
        assertEquals(Arrays.asList("First", "Second", "Three", "Five"), said.subList(said.size() - 4, said.size()));
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        screen.resumeButton.performClick();
        // 400 s is enough to pass the whole custom plan, so the closing words are spoken, and the
        // volume is back at 1 after them.
        away(400000, -1);
        assertTrue(spoken().contains("Well done, you have completed your run today."));
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Searches only the children the list has laid out, which populateItems provided, and throws
     * if no row shows the title.
     */
    private static View row(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * A touch at x, halfway down the view, with the same down time and event time.
     */
    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }

    /**
     * Down, one move and up make a single-step drag from one x to the other.
     */
    private static void swipe(View view, float from, float to) {
        touch(view, MotionEvent.ACTION_DOWN, from);
        touch(view, MotionEvent.ACTION_MOVE, to);
        touch(view, MotionEvent.ACTION_UP, to);
        idle();
    }

    @Test
    public void lockOverlayOrientationControlsAndVolume() {
        startWithoutGps(CUSTOM_TIME);
        tts(TextToSpeech.SUCCESS);

        screen.lockButton.performClick();
        idle();
        LockFrame lock = (LockFrame) screen.findViewById(R.id.lock_frame);
        assertTrue(screen.backLocked);
        // Locking sets backLocked and adds the lock frame, whose overlay appears on a touch.
        touch(lock, MotionEvent.ACTION_DOWN, 10);
        ViewGroup overlay = (ViewGroup) lock.findViewById(R.id.overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        View slider = overlay.getChildAt(0);
        // A drag to a quarter of the overlay's width leaves the lock in place.
        swipe(slider, 1, overlay.getWidth() / 4f);
        assertNotNull(screen.findViewById(R.id.lock_frame));
        // A drag to the far edge removes the lock frame and releases the back key.
        swipe(slider, 1, overlay.getWidth() - 1);
        assertEquals(null, screen.findViewById(R.id.lock_frame));
        assertFalse(screen.backLocked);

        // Portrait hides the side panel, and the toggle, labelled Controls, brings it back and
        // changes its label to Data.
        screen.rotateButton.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        assertEquals(View.GONE, screen.findViewById(R.id.buttonSidePanel).getVisibility());
        assertEquals("Controls", ((TextView) screen.findViewById(R.id.bDataToggle)).getText());
        screen.findViewById(R.id.bDataToggle).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonSidePanel).getVisibility());
        assertEquals("Data", ((TextView) screen.findViewById(R.id.bDataToggle)).getText());

        screen.volumeButton.performClick();
        idle();
        // Dragging the announcement bar to three quarters of its width raises its progress above
        // 10 and speaks "Volume".
        SeekBar announce = (SeekBar) dialog().findViewById(R.id.seekBar1);
        swipe(announce, 0, announce.getWidth() * 3 / 4f);
        AudioManager audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // announceVol is the bar's progress scaled from 20 steps to the stream's maximum in
        // integer arithmetic, e.g. progress 15 with a maximum of 15 gives 15 * 15 / 20 = 11.
        assertEquals(announce.getProgress() * max / 20,
                PreferenceManager.getDefaultSharedPreferences(Host.app()).getInt("announceVol", -1));
        assertTrue(announce.getProgress() > 10);
        assertTrue(spoken().contains("Volume"));
    }

    /** A track of album 7 in the media store; returns its file. */
    private static String addTrack(int id, String title) {
        // Inserts the track into the shadow media store and reads back the _data path the store
        // assigned, which is what the player is given.
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("_display_name", title + ".mp3");
        values.put("relative_path", "Music/");
        // Album 7 matches the "album:7" playlist that the music tests set.
        values.put("album_id", 7);
        values.put("track", id);
        Uri uri = Host.app().getContentResolver()
                .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor c = Host.app().getContentResolver().query(uri, new String[] {"_data"}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private boolean playing(String path) {
        for (ShadowMediaPlayer player : players) {
            // Compares data sources built the same way from the path, so that only the player for
            // this file matches.
            if (player.getDataSource() != null && player.getDataSource().equals(
                    DataSource.toDataSource(path))
                    && player.getState() == ShadowMediaPlayer.State.STARTED) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void albumPlaysThroughTheLocalPlayerWithScreenAndHeadsetButtons() {
        String songA = addTrack(1, "Song A");
        String songB = addTrack(2, "Song B");
        prefs().putString("playlistString", "album:7").commit();
        startWithoutGps(CUSTOM_TIME);
        tts(TextToSpeech.SUCCESS);
        screen.resumeButton.performClick();
        idle();
        // The album plays in track order: Song A first, then Song B after the next button.
        assertTrue(playing(songA));
        assertEquals("Now playing: Song A", text(R.id.nowPlaying));
        screen.nextTrackButton.performClick();
        assertEquals("Now playing: Song B", text(R.id.nowPlaying));
        assertTrue(playing(songB));

        // A headset hook key-up, sent to the app's MediaButtonReceiver as an ordered broadcast,
        // stops Song B, and the screen's music button starts it again.
        Host.app().sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setClass(Host.app(), MediaButtonReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_HEADSETHOOK)), null);
        idle();
        assertFalse(playing(songB));
        screen.musicControlButton.performClick();
        assertTrue(playing(songB));
    }

    @Test
    public void aTrackThatCannotBeOpenedIsNotShownAndTheMusicStillStopsCleanly() {
        // With ASSERT, any player call made in an invalid state throws, so playback and stopping
        // must never call a player in the wrong state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(shadow);
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        });
        String songA = addTrack(1, "Song A");
        String songB = addTrack(2, "Song B");
        // Opening Song A throws an IOException: its title is never shown, the next button reaches
        // Song B, and abort stops B.
        ShadowMediaPlayer.addException(DataSource.toDataSource(songA), new IOException("unreadable"));
        prefs().putString("playlistString", "album:7").commit();
        startWithoutGps(CUSTOM_TIME);
        tts(TextToSpeech.SUCCESS);
        screen.resumeButton.performClick();
        idle();
        assertFalse(text(R.id.nowPlaying).contains("Song A"));
        screen.nextTrackButton.performClick();
        assertTrue(playing(songB));
        assertEquals("Now playing: Song B", text(R.id.nowPlaying));
        // abort() here stops a player that started normally, after the failed one was given up.
        service.abort();
        assertFalse(playing(songB));
    }

    @Test
    public void externalPlayerGetsMediaKeys() {
        // "ext:" names an external player's package, and the class after the bar is the receiver
        // the media keys go to.
        prefs().putString("playlistString", "ext:com.other.music|com.other.music.Keys").commit();
        startWithoutGps(CUSTOM_TIME);
        tts(TextToSpeech.SUCCESS);
        screen.resumeButton.performClick();
        run(1000);
        // The screen's music button sends its key pair at once (Robolectric fails to deliver two
        // ordered broadcasts in a row to one receiver, so the looper is not run after this).
        screen.musicControlButton.performClick();
        // Every MEDIA_BUTTON broadcast must go to the named receiver, and their key codes are
        // collected in sending order.
        List<Integer> keys = new ArrayList<>();
        for (Intent sent : shadowOf(Host.app()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(sent.getAction())) {
                assertEquals("com.other.music.Keys", sent.getComponent().getClassName());
                keys.add(((KeyEvent) sent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
            }
        }
        // Android key codes 127 (MEDIA_PAUSE), 85 (MEDIA_PLAY_PAUSE) and 126 (MEDIA_PLAY), each
        // appearing twice in a row.
        assertEquals(Arrays.asList(127, 127, 85, 85, 126, 126, 85, 85), keys);
    }

    @Test
    public void runTempoSettingsSetTheBeatOfRunStages() {
        // Ticks the enable box and the run box and enters 170 bpm; the settings are read back once
        // the activity is destroyed.
        ActivityController<RTConfig> config = Robolectric.buildActivity(RTConfig.class).setup();
        ((CheckBox) config.get().findViewById(R.id.rtEnabledBox)).performClick();
        ((CheckBox) config.get().findViewById(R.id.runCheckBox)).performClick();
        ((TextView) config.get().findViewById(R.id.bpmRun)).setText("170");
        config.pause().stop().destroy();
        SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(Host.app());
        assertTrue(saved.getBoolean("rtEnabled", false));
        assertTrue(saved.getBoolean("rtRunEnabled", false));
        assertEquals(170, saved.getInt("runBpm", 0));

        // A package with this name and versionCode 12 is installed in the shadow package manager,
        // so the app finds the tempo app present.
        PackageInfo runTempo = new PackageInfo();
        runTempo.packageName = "com.welbevex.RunTempo.Full";
        runTempo.versionCode = 12;
        shadowOf(Host.app().getPackageManager()).installPackage(runTempo);
        addTrack(1, "Song A");
        prefs().putString("playlistString", "album:7").commit();
        startWithoutGps(CUSTOM_TIME);
        tts(TextToSpeech.SUCCESS);
        screen.resumeButton.performClick();
        away(60000, -1);
        assertEquals("1", stage());
        Intent bpm = null;
        // Drains every started service and keeps the last one with the set-target action; its
        // extra of the same name must hold 170 once the run stage has begun.
        for (Intent sent; (sent = shadowOf(Host.app()).getNextStartedService()) != null; ) {
            if ("com.welbevex.RunTempo.RunTempoService.ACTION_SET_TARGET_BPM".equals(sent.getAction())) {
                bpm = sent;
            }
        }
        assertEquals(170, bpm.getIntExtra("com.welbevex.RunTempo.RunTempoService.ACTION_SET_TARGET_BPM", 0));
    }

    @Test
    public void startAfterTheGpsWaitKeepsOneWakeLock() {
        // Builds the state by hand: initialise, a loaded plan and WAITING_GPS. startRunning then
        // runs, then startRun, then startRunning again.
        service.initialise();
        service.attachSession(new RunDatabase(Host.app()).loadPlan(instance("FUNT20-1"), false));
        service.setStatus(RunServiceStatus.WAITING_GPS);
        service.startRunning(false);
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        service.startRun();
        service.startRunning(false);
        service.abort();
        // The wake lock from the first startRunning is not held after abort, even though startRun
        // and a second startRunning ran in between.
        assertFalse(first.isHeld());
    }
}
