package com.taltarex.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import java.time.Duration;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowSystem;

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

    private static final String CUSTOM_TIME = "{\"name\":\"Custom Intervals\",\"mode\":\"TIME\","
            + "\"warmup\":1,\"reps\":2,\"time\":60000,\"walktime\":60000,\"cooldown\":1}";

    private RunService service;
    private RunScreen screen;
    private ActivityController<RunScreen> controller;
    private double lat = 51.5;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowAlarmManager.setAutoSchedule(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        prefs().putString("playlistString", "none:0").commit();
        service = Host.runService();
    }

    @After
    public void tearDown() {
        if (service.getStatus() == RunServiceStatus.STARTED) {
            service.abort();
        }
    }

    private static android.content.SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Host.app()).edit();
    }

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
        start(new Intent(Host.app(), RunScreen.class).putExtra("planinstance", Long.MAX_VALUE)
                .putExtra("customplan", (android.os.Parcelable) new Gson().fromJson(json, CustomPlanDef.class)));
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(RunScreen.class, intent).setup();
        screen = controller.get();
        idle();
        service.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 1);
    }

    /** The TTS engine answers the init. */
    private void tts(int status) {
        shadowOf(service.tts).getOnInitListener().onInit(status);
        idle();
    }

    /** GPS plans: speech and a first fix, then the runner presses start. */
    private void ready() {
        tts(TextToSpeech.SUCCESS);
        fix(0);
        screen.resumeButton.performClick();
        idle();
    }

    /** A GPS fix this many metres north of the last. */
    private void fix(double metres) {
        lat += metres / 111195.0;
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(0);
        l.setAccuracy(5);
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
        for (long t = 0; t < ms; t += 10000) {
            run(10000);
            if (metresPer10s >= 0) {
                fix(metresPer10s);
            }
        }
    }

    /** As runFor, with the screen off (its redraws make long runs slow here). */
    private void away(long ms, double metresPer10s) {
        controller.pause();
        runFor(ms, metresPer10s);
        controller.resume();
        idle();
    }

    /** Runs what is due, past the next frame (a pending layout holds the queue until then). */
    private static void idle() {
        run(20);
    }

    private static void run(long ms) {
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
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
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
        assertEquals(502, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertEquals(RunServiceStatus.INITIALISED, service.getStatus());

        screen.onRequestPermissionsResult(502, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(RunServiceStatus.WAITING_GPS, service.getStatus());
        answer(DialogInterface.BUTTON_POSITIVE);
        AlertDialog gps = dialog();
        assertEquals("Waiting for GPS FIX", shadowOf(gps).getTitle());
        assertEquals("Cancel and exit", gps.getButton(DialogInterface.BUTTON_POSITIVE).getText());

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
        assertTrue(shows(dialog().getWindow().getDecorView(), "GPS tracking is optional for this plan"));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Disable GPS", shadowOf(dialog()).getTitle());
        answer(DialogInterface.BUTTON_POSITIVE);
        tts(TextToSpeech.SUCCESS);
        assertEquals(RunServiceStatus.READY, service.getStatus());
        screen.resumeButton.performClick();
        idle();
        assertEquals("WU", stage());
        away(60000, -1);
        assertEquals("1", stage());
        assertTrue(spoken().contains("Start running now"));
        screen.pauseButton.performClick();
        assertEquals("Resume", screen.pauseButton.getText());
        assertTrue(spoken().contains("Paused"));
        away(90000, -1);
        assertEquals("1", stage());
        assertEquals("01:00", text(R.id.runTimeValue));
        screen.pauseButton.performClick();
        away(60000, -1);
        assertEquals("1R", stage());
        assertEquals("02:00", text(R.id.runTimeValue));

        screen.finishButton.performClick();
        assertEquals("Skip interval", shadowOf(dialog()).getTitle());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2", stage());
        service.onMessageReceived(new com.google.android.gms.wearable.MessageEvent() {
            public String getPath() {
                return "/pause";
            }

            public byte[] getData() {
                return new byte[0];
            }

            public String getSourceNodeId() {
                return "watch";
            }

            public int getRequestId() {
                return 1;
            }
        });
        idle();
        assertEquals("Resume", screen.pauseButton.getText());

        screen.lapButton.performClick();
        assertEquals("Abort Run", shadowOf(dialog()).getTitle());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(RunServiceStatus.ABORTED, service.getStatus());
        assertTrue(screen.isFinishing());
        assertEquals(RunService.class.getName(),
                shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void distanceStageEndsByLocationsAndFinishSavesTheRun() {
        prefs().putString("openMode", "RUN").commit();
        long instanceId = instance("FUN1K-1");
        start(instanceId);
        ready();
        away(300000, -1);
        assertEquals("1", stage());

        away(100000, 50);
        assertEquals("0.31", text(R.id.runDistanceValue));
        assertEquals("05:22", text(R.id.currentPaceValue));
        assertTrue(spoken().contains("You are half way"));
        away(110000, 50);
        assertEquals("OR", stage());
        assertTrue(spoken().contains("Continue running, until you are ready to finish"));
        assertEquals(View.VISIBLE, screen.cancelButton.getVisibility());
        assertEquals(View.GONE, screen.finishButton.getVisibility());
        String clock = text(R.id.runTimeValue);
        runFor(30000, 50);
        assertNotEquals(clock, text(R.id.runTimeValue));

        screen.cancelButton.performClick();
        assertEquals("Finish Run", shadowOf(dialog()).getTitle());
        answer(DialogInterface.BUTTON_POSITIVE);
        run(1000);
        assertTrue(spoken().contains("Well done, you have completed your run today."));
        Intent history = shadowOf(screen).getNextStartedActivity();
        assertEquals(PlanHistory.class.getName(), history.getComponent().getClassName());
        assertTrue(history.getBooleanExtra("newRun", false));

        RunDatabase db = new RunDatabase(Host.app());
        PlanCompletion run = db.loadCompletion(history.getLongExtra("plancompletionid", 0));
        assertEquals(3, run.getStages().size());
        assertTrue(run.getStages().get(1).getAccumDistance() > 1000);
        assertEquals(300000, run.getStages().get(0).getAccumTime(), 100);
        assertTrue(run.getMapdata().getLocations().size() > 20);
        assertTrue(run.getDataRecord().getDataPoints().size() > 20);
        try (Cursor c = db.getReadableDatabase().rawQuery(
                "select completed from PlanInstance where id = ?", new String[] {"" + instanceId})) {
            c.moveToFirst();
            assertNotNull(c.getString(0));
        }
    }
}
