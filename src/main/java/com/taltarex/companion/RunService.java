/*
 * Runs a planned run as an Android service. Location fixes from three GPS registrations are
 * filtered into distance and pace and passed to the attached RunTracker session, and that
 * session's advanceStage moves the run through its plan stages. Stage ends, periodic stats, the
 * halfway point and a one-second wake tick are exact wall-clock alarms whose broadcasts come back
 * through handleAction. Each alarm handler compares its target with the pause-aware PausableTimer
 * and reschedules when it was woken early. The expected order of calls is initialise, begin or
 * startRun, attachSession, then startRunning; each status change is forwarded to the status
 * listener, and stopRun cancels alarms and releases audio, receivers, GPS listeners and the wake
 * lock.
 */
package com.taltarex.companion;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.welbevex.RunTempo.Api.RunTempoApi;
import com.taltarex.companion.calories.CalorieTracker;
import com.taltarex.companion.calories.HeartRateSensor;
import com.taltarex.companion.calories.NoHeartRateSource;
import com.taltarex.companion.announce.Announcer;
import com.taltarex.companion.announce.Announcers;
import com.taltarex.companion.announce.Configurable;
import com.taltarex.companion.announce.MediaAnnouncer;
import com.taltarex.companion.music.BasePlayer;
import com.taltarex.companion.music.LocalTrackPlayer;
import com.taltarex.companion.music.TempoPlayer;
import com.taltarex.companion.mfp.MfpAction;
import com.taltarex.companion.sync.SyncHelper;
import com.taltarex.util.Analytics;
import com.taltarex.util.DistanceCalculator;
import com.taltarex.util.OverDistanceException;
import com.taltarex.util.PaceWatcherException;
import com.taltarex.util.RemoteLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Both listener callbacks, onInit and onMessageReceived, only post a runnable to the handler, so
 * the real work runs on the thread that owns the handler instead of the calling thread.
 */
public class RunService extends Service implements TextToSpeech.OnInitListener,
        MessageClient.OnMessageReceivedListener {
    /**
     * Stays null until attachSession; updateStageAt, completeRun and onLocationUpdate's distance
     * path use it, so a session must be attached before the first stage advance.
     */
    private RunTracker session;
    /**
     * Package-private so helper runnables and receivers in this package can read it; setStatus is
     * the only method here that changes it after construction.
     */
    RunServiceStatus status = RunServiceStatus.NEW;

    LocationManager locationManager;
    private PowerManager.WakeLock wakeLock;
    private AlarmManager alarmManager;
    private Vibrator vibrator;
    private BroadcastReceiver actionReceiver;
    private PendingIntent locationIntent;
    /**
     * Beats per minute handed to the tempo source on each stage change; both stay -1 unless the
     * matching tempo preference is enabled in setupTempo.
     */
    private int runBpm = -1;
    private int walkBpm = -1;
    private BasePlayer tempoSource;
    /**
     * Set true by startRun and onFixGained.
     */
    boolean gotFix;

    /**
     * Request codes for the alarm PendingIntents; ids 1 to 3 also index alarmTimes as id - 1, and
     * the wake id is never stored there.
     */
    private final int alarmIdAlarm = 1;
    private final int alarmIdPeriodic = 2;
    private final int alarmIdHalfway = 3;
    private final int alarmIdWake = 4;

    /**
     * Wall-clock times of the pending stage, periodic and halfway alarms, in the same order as
     * alarmActions; 0 means nothing is pending. handleAction clears a slot when its action
     * arrives, and checkMissedAlarms replays any slot whose time has passed.
     */
    private long alarmTimes[] = {0, 0, 0};
    /**
     * Order must match ids 1, 2 and 3, because handleAction and checkMissedAlarms use the same
     * index for both arrays.
     */
    private String alarmActions[] = {
            "com.taltarex.actions.ALARM",
            "com.taltarex.actions.PERIODIC",
            "com.taltarex.actions.HALFWAY"
    };

    private Announcers announcers;
    private boolean running = false;
    private boolean gpsLost = false;
    Announcer announcer;
    private SharedPreferences prefs;
    private String externalPlayer;

    private final RunServiceBinder binder = new RunServiceBinder(this);
    PlanStage currentStage;
    /**
     * Wall-clock time of the current timed stage alarm, used only in log output; distance stages
     * set it to 0.
     */
    private long alarmTime;
    private RunServiceCallbacks statusListener;

    /**
     * Holds -1, 0 or 1 as described on checkHalfway; once set to -1 after the distance-based
     * announcement, it is never raised again.
     */
    private int halfwayFlag = 0;
    /**
     * Elapsed run time in ms of the plan midpoint for time-only plans; non-zero means the halfway
     * alarm has already been set up.
     */
    private long halfwayTime = 0;

    private boolean hrInitialised = false;
    private boolean hasHeartRate;
    // Database id of the saved completion, 0 until the run completes.
    private long completionId;
    /**
     * Loaded in initialise with a default of true; when false, periodic stats stop once a non-free
     * stage is done, and no stats are announced at the end of a done stage.
     */
    private boolean warmupAnnouncements;
    private HeartRateZoneAlerts runSensors;
    private Configurable[] statAnnouncers;
    /**
     * Pace threshold for the pace alarm; updatePace plays alarmPlayer when the long watcher's pace
     * is greater than this value.
     */
    private float alarmPace;
    private boolean alarmPaceEnabled;
    private MediaPlayer alarmPlayer;
    private float pace;
    /**
     * Holds both pace watchers, added in the constructor, so resetPaceWatchers and updatePace
     * always reach the long and the short watcher together.
     */
    private List<PaceCalculator> spotWatchers = new ArrayList<PaceCalculator>();
    /**
     * Its pace feeds the pace alarm and is sent to the wear device each wake tick.
     */
    private PaceCalculator longPaceWatcher = new PaceCalculator(20000);
    /**
     * Its distance delta is preferred over the raw segment distance, and its points decide whether
     * updateStats logs a data point.
     */
    private PaceCalculator shortPaceWatcher = new PaceCalculator(5000);
    /**
     * Starts as a placeholder tracker and is replaced once by HeartRateSensor in
     * onHeartRateConnected, after which the session receives the new tracker.
     */
    private CalorieTracker heartRateSource = new NoHeartRateSource();
    /**
     * Elapsed ms when the next periodic announcement is due; 0 means the first periodic call has
     * not run yet, or that the next one was skipped near the end of a timed stage.
     */
    private long nextPeriodicTime;
    /**
     * -1 until getUnits first parses the preference; later calls reuse the cached value.
     */
    private int units = -1;
    private GoogleAnalyticsTracker analyticsTracker;

    TextToSpeech tts;
    /**
     * Registered for GPS updates every 2 s with no minimum distance.
     */
    private final GpsLocationListener gpsListener = new GpsLocationListener(this);
    /**
     * Despite its type name, this listener is registered on the GPS provider, every 10 s with a 10
     * m minimum distance.
     */
    private final NetworkLocationListener gpsDistanceListener = new NetworkLocationListener(this);

    /**
     * Forwards every status event to onGpsEvent, which ignores them once locationManager is null.
     */
    private final GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
        public void onGpsStatusChanged(int event) {
            onGpsEvent(event);
        }
    };

    /**
     * Tracks whether a fix is currently held, so the gained and lost announcements fire only on a
     * change.
     */
    private boolean hasFix;
    long lastSpotTime = 0;
    /**
     * Wall-clock ms of the last onLocationUpdate call, including null or duplicate locations;
     * onGpsEvent treats more than 31 s since then as a lost fix.
     */
    private long lastFixTime;
    /**
     * Last accepted location; distance and spot time are measured from it, and it is also moved
     * forward while paused and on a reset in filterLocation.
     */
    private Location lastLocation;
    /**
     * Counters for filterLocation: goodUpdates counts segments that passed the pace check, and
     * badUpdates counts segments rejected after a good run was established.
     */
    private int badUpdates;
    private int goodUpdates;
    private NumericSink numericSink;
    /**
     * Created without a Looper, so it is bound to the thread that constructs the service; posted
     * wear, TTS, GPS and stats runnables run there.
     */
    final Handler handler = new Handler();

    public RunService() {
        // Both watchers join spotWatchers here so resets and updates never miss one of them.
        spotWatchers.add(longPaceWatcher);
        spotWatchers.add(shortPaceWatcher);
    }

    /**
     * Returns the same binder every time; callers reach the service through it to call initialise,
     * begin and the other public methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        RemoteLogger.log("RUNSERVICE", "Binding to service.");
        return binder;
    }

    @Override
    public void onCreate() {
        RemoteLogger.log("RUNSERVICE", "Creating service.");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        RemoteLogger.log("RUNSERVICE", "Got start command: " + intent.getAction());

        // Each start command promotes the service to the foreground before any other work, as
        // required when it is started in the foreground.
        startForegroundNotification();

        // Start the analytics if it has not been started yet.
        if (analyticsTracker == null) {
            AnalyticsTracker.init(getApplication()).start2();
            analyticsTracker = GoogleAnalyticsTracker.getInstance();
        }

        // Any non-null action goes to handleAction; with or without one, START_NOT_STICKY tells
        // the system not to recreate the service after it is killed.
        if (intent != null && intent.getAction() != null) {
            handleAction(intent.getAction());
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    void handleAction(String action) {
        // Clears the pending slot of a matching alarm before dispatch, so checkMissedAlarms does
        // not replay an alarm that has arrived; for example, the PERIODIC action clears
        // alarmTimes[1]. The wake action matches no slot.
        for (int i = 0; i < alarmTimes.length; i++) {
            if (alarmActions[i] != null && alarmActions[i].equals(action)) {
                alarmTimes[i] = 0;
            }
        }

        // Each alarm action is acted on only while the run is STARTED; before startRunning or
        // after completion or abort, the broadcast only clears its slot.
        if ((getStatus() == RunServiceStatus.STARTED)
                && "com.taltarex.actions.WAKE".equals(action)) {
            wakeUp();
        }

        if ((getStatus() == RunServiceStatus.STARTED)
                && "com.taltarex.actions.ALARM".equals(action)) {
            onAlarm();
        }
        if ((getStatus() == RunServiceStatus.STARTED)
                && "com.taltarex.actions.PERIODIC".equals(action)) {
            onPeriodicUpdate();
        }
        if ((getStatus() == RunServiceStatus.STARTED)
                && "com.taltarex.actions.HALFWAY".equals(action)) {
            RemoteLogger.log("RUN", "Got halfway");
            onHalfway();
        }
    }

    /**
     * Reschedules itself on each call, so one call from startRunning keeps a one-second tick
     * running until stopRun cancels the wake alarm.
     */
    private void wakeUp() {
        RemoteLogger.log("RUN", "Wake alarm");

        // Schedule the next wake alarm in one second.
        scheduleAlarm(System.currentTimeMillis() + 1000, "com.taltarex.actions.WAKE", alarmIdWake);

        // Each tick pushes current pace and sensor data to the wear device once a session is
        // attached.
        if (session != null) {
            session.sendWearData(longPaceWatcher, getSensors(), this);
        }

        // Check for missed alarms
        checkMissedAlarms();
    }

    /**
     * Callback for the halfway alarm.
     */
    private void onHalfway() {
        // Uses a 100 ms tolerance; for example, with halfwayTime 600000 an alarm at elapsed 599950
        // announces, while one at 599800 reschedules for the same pause-adjusted target.
        long elapsed = PausableTimer.getInstance().getElapsed();
        RemoteLogger.log("RUN", "Got halfway: " + elapsed + " : " + halfwayTime);

        // Check that we have really got there
        if (elapsed < (halfwayTime - 100)) {
            scheduleHalfwayAlarm();
            return;
        }

        // If we are late, we just go now
        announceHalfway();
    }

    /**
     * Shared by the timed halfway alarm and the distance check in onLocationUpdate; the stats
     * follow only when periodic updates are configured, and they are passed quiet so the spot flag
     * of notify stays false.
     */
    private void announceHalfway() {
        if (announcer != null) {
            announcer.notify("You are half way", 2, true, false, false);
            announcer.play(R.raw.halfway, false);
        }

        long periodicUpdate = Long.parseLong(getStringPref("periodicUpdate", "0"));
        if (periodicUpdate > 0) {
            announceStats(true, true);
        }
    }

    /**
     * Configures the run service so that is almost ready to run.
     */
    public void initialise() {
        // The null alarmManager check makes the setup below run only once per service instance;
        // later calls only set the status back to INITIALISED.
        if (alarmManager == null) {
            ensureSensors();
            initAlarmAndVibrator();
            initTts();
            setupTempo();
            loadRunnerProfile();
            Wearable.getMessageClient(this).addListener(this);

            // The receiver listens for the same actions the alarms and the location PendingIntent
            // broadcast, plus screen-off, and feeds them back into the service; stopRun
            // unregisters it.
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            filter.addAction("com.taltarex.LOCATION_READY");
            filter.addAction("com.taltarex.actions.HALFWAY");
            filter.addAction("com.taltarex.actions.WAKE");
            filter.addAction("com.taltarex.actions.PERIODIC");
            filter.addAction("com.taltarex.actions.ALARM");
            actionReceiver = new RunServiceReceiver(this);
            registerReceiver(actionReceiver, filter);

            warmupAnnouncements = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                    "warmupAnnouncements", true);
        }
        setStatus(RunServiceStatus.INITIALISED);
    }

    private void setupTempo() {
        // getLongPref defaults to 1, so with no saved playlist the default spec is "play:1";
        // Long.MAX_VALUE selects "none:" instead, which starts no player.
        long playlistId = getLongPref("playlist");
        String defaultOption = (playlistId == Long.MAX_VALUE ? "none": "play") + ":" + playlistId;
        String spec = getStringPref("playlistString", defaultOption);
        // Playlist and album specs use the tempo player only when the tempo app API reports
        // version 12 or later and rtEnabled is set; otherwise they use the local track player.
        // Other prefixes leave tempoSource null.
        if (spec.startsWith("play:") || spec.startsWith("album:")) {
            RunTempoApi api = RunTempoApi.getInstance(this);
            SharedPreferences prefs = getPrefs();
            if (api.runTempoVersion() >= 12 && prefs.getBoolean("rtEnabled", false)) {
                tempoSource = new TempoPlayer(this, spec);

                if (prefs.getBoolean("rtRunEnabled", false)) {
                    runBpm = prefs.getInt("runBpm", 160);
                }

                if (prefs.getBoolean("rtWalkEnabled", false)) {
                    walkBpm = prefs.getInt("walkBpm", 120);
                }
            } else {
                tempoSource = new LocalTrackPlayer(this, spec);
            }
        }

        // For an "ext:" spec, everything after the first colon is kept; buildMediaIntent expects
        // it in the form "package|class", for example "ext:pkg|pkg.Cls" gives "pkg|pkg.Cls".
        if (spec.startsWith("ext:")) {
            externalPlayer = spec.substring(spec.indexOf(":") + 1);
        }
    }

    private void loadRunnerProfile() {
        // Defaults are 80.0 weight, FEMALE and age 30; Gender.valueOf throws
        // IllegalArgumentException if the stored gender string is not a constant name. It is
        // called again after a heart-rate sensor replaces the tracker.
        ensurePrefs();
        // Load some sensor initialisations
        heartRateSource.setWeight(prefs.getFloat("weight", 80.0f));
        heartRateSource.setGender(Gender.valueOf(getStringPref("gender", "FEMALE")));
        heartRateSource.setAge(prefs.getLong("age", 30));
    }

    private void ensureSensors() {
        if (runSensors == null) {
            runSensors = new HeartRateZoneAlerts(this);
        }
    }

    /**
     * The vibrator is fetched only when the vibrate preference is on; a null vibrator turns off
     * the stage-change vibrations in updateStageAt.
     */
    private void initAlarmAndVibrator() {
        alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        if (getBooleanPref("vibrate", true)) {
            vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    private void initTts() {
        RemoteLogger.log("TTS", "Initialising TTS");
        // The engine calls onInit on this service when it is ready, and onInit hands the result to
        // TtsInitRunnable.
        tts = new TextToSpeech(this, this);
    }

    /**
     * Flips the shared timer and tells the user when an announcer exists; the display's pause
     * button is then set from the timer's new state rather than from the branch taken.
     */
    public void togglePause() {
        if (PausableTimer.getInstance().isPaused()) {
            PausableTimer.getInstance().start();
            if (announcer != null) {
                announcer.notify("Resumed", 3, true, false, false);
            }
        } else {
            PausableTimer.getInstance().pause();
            if (announcer != null) {
                announcer.notify("Paused", 3, true, false, false);
            }
        }

        if (numericSink != null) {
            numericSink.setPauseButtonState(PausableTimer.getInstance().isPaused());
        }
    }

    @Override
    public void onMessageReceived(@NonNull MessageEvent messageEvent) {
        // Wear messages arrive on a library callback thread, so the work is posted to the service
        // handler.
        handler.post(new WearMessageRunnable(this, messageEvent));
    }

    /**
     * Stops the GPS and marks the service as ready to run.
     */
    public void startRun() {
        // Silences announcers and removes the GPS listeners before dropping the manager, because
        // unregisterGpsListeners needs the manager reference. The status then depends only on
        // whether the announcer has been created yet.
        setRunning(false);
        if (locationManager != null) {
            unregisterGpsListeners();
            stopGps();
        }

        gotFix = true;

        if (announcer != null) {
            setStatus(RunServiceStatus.READY);
        } else {
            setStatus(RunServiceStatus.WAITING_TTS);
        }
    }

    /**
     * Keeps the announcers' announcing flag in step with running; before attachSession there are
     * no announcers, and the flag is passed when they are created.
     */
    private void setRunning(boolean isRunning) {
        this.running = isRunning;
        if (announcers != null) {
            announcers.setAnnouncing(isRunning);
        }
    }

    /**
     * Only acts from INITIALISED. startGps must come before registerGpsListeners, since
     * registration does nothing while locationManager is null.
     */
    public void begin() {
        if (status == RunServiceStatus.INITIALISED) {
            setRunning(true);
            handler.post(new WaitingGpsRunnable(this));
            startGps();
            startBackgroundThread();
            registerGpsListeners();
        }
    }

    /**
     * The mock location thread starts only when the upgrade is unlocked; in that case
     * forceLastLocation also skips the last known GPS fix.
     */
    private void startBackgroundThread() {
        if (UpgradeCodes.isUpgradeUnlocked(this)) {
            new Thread(new MockLocationRunnable(this)).start();
        }
    }

    // Attaches the run session
    public void attachSession(RunTracker session) {
        // Passes the heart-rate tracker and display that are current now; later replacements are
        // forwarded by onHeartRateConnected and setDisplay.
        this.session = session;
        this.session.setCalorieTracker(heartRateSource);
        this.session.setDisplay(numericSink);

        String announcersEnabled = getStringPref(
                "announcements",
                "Announcers$IntervalPace|Announcers$AveragePace|Announcers$IntervalDistance|Announcers$TotalDistance"
        );

        // The bar is escaped because split takes a regex, where a bare bar is alternation; the
        // default value splits into four announcer names.
        String[] announcementList = announcersEnabled.split("\\|");
        // The announcers capture units, pace mode and the current running flag at attach time;
        // statAnnouncers keeps the enabled set that announceStats walks.
        announcers = new Announcers(session, getUnits(), isPaceMode(), running, this,
                this.runSensors);
        statAnnouncers = announcers.setEnabledAnnouncers(announcementList);
    }

    /**
     * Only a units preference of "1" selects metric; "0", the default, and any other number give
     * imperial.
     */
    private Unit getUnits() {
        Unit runUnit;
        if (units < 0) {
            units = Integer.parseInt(getStringPref("units", "0"));
        }

        if (units == 1) {
            runUnit = Unit.METRIC;
        } else {
            runUnit = Unit.IMPERIAL;
        }
        return runUnit;
    }

    public boolean isPaceMode() {
        ensurePrefs();
        return prefs.getBoolean("paceMode", false);
    }

    private void announceStatsNow(boolean spot) {
        announceStats(spot, false);
    }

    /**
     * Builds one utterance from the enabled stat announcers in order. The fourth notify argument
     * is true only for a spot announcement that is not quiet; for example, spot true and quiet
     * false gives true.
     */
    private void announceStats(boolean spot, boolean quiet) {
        RemoteLogger.log("TTS", "Announcing stats " + spot + ":" + quiet);
        if (announcer == null) {
            RemoteLogger.log("TTS", "Announcer is null");
            return;
        }

        StringBuilder builder = new StringBuilder();
        for (Configurable ann : statAnnouncers) {
            if (ann.isEnabled()) {
                ann.appendStatus(spot, builder);
            }
        }

        RemoteLogger.log("TTS", "Built stats: " + builder.toString());
        announcer.notify(builder.toString(), 3, false, !quiet && spot, false);
    }

    private void onPeriodicUpdate() {
        long periodTime = Long.parseLong(getStringPref("periodicUpdate", "0"));
        // A period of "0", the default, or no current stage turns periodic announcements off.
        if (periodTime == 0 || this.currentStage == null) {
            return;
        }

        // With warm-up announcements off, a finished timed or distance stage gets no more periodic
        // stats; free stages keep them.
        if (!this.warmupAnnouncements) {
            if (this.currentStage.isStageDone()
                    && this.currentStage.getStageMode() != PlanStageMode.FREE) {
                return;
            }
        }

        long currentTime = PausableTimer.getInstance().getElapsed();
        // This must not be the first time we have fired
        if (nextPeriodicTime > 0) {
            // The alarm fired too early, just reschedule
            if (currentTime < (nextPeriodicTime - 100)) {
                scheduleAlarm(
                        PausableTimer.getInstance().addPauseOffset(nextPeriodicTime),
                        "com.taltarex.actions.PERIODIC", alarmIdPeriodic);
                return;
            }

            // We are close enough to the alarm time, we will go now
            announceStatsNow(true);

            // Note the time of this announcement.
            session.getPlanProgress().resetStart(currentTime);
        }

        // Measured from a fresh elapsed reading, so a late alarm shifts later announcements as
        // well. Example: a TIME stage with total 120000 and next 124950 meets the 110000 cutoff,
        // so nextPeriodicTime becomes 0 and no alarm is set.
        nextPeriodicTime = PausableTimer.getInstance().getElapsed() + periodTime;
        if (currentStage.getStageMode() == PlanStageMode.TIME
                && nextPeriodicTime >= (currentStage.getTotalTime() - 10000)) {
            // Too close to the end of the time stage, skip it
            nextPeriodicTime = 0;
        } else {
            // addPauseOffset turns the elapsed target into the wall-clock time the RTC alarm
            // needs.
            scheduleAlarm(PausableTimer.getInstance().addPauseOffset(nextPeriodicTime),
                    "com.taltarex.actions.PERIODIC", alarmIdPeriodic);
        }
    }

    /**
     * This is the alarm callback, it is expected to fire at the start of the
     * next stage.
     */
    private void onAlarm() {
        // Compares the pause-aware elapsed time with the stage's total time, within 100 ms either
        // way. An early alarm is rescheduled for the same stage, and a late one is only logged
        // before the stage advances.
        PausableTimer timer = PausableTimer.getInstance();
        long elapsed = timer.getElapsed();
        long realTime = System.currentTimeMillis();

        if (currentStage != null && (currentStage.getStageMode() == PlanStageMode.TIME)) {

            // If the stage is not at its correct time, we should not use it
            long stageTime = currentStage.getTotalTime();
            if (elapsed < (stageTime - 100)) {
                scheduleStageAlarm(currentStage);
                return;
            }

            if (elapsed > (stageTime + 100)) {
                RemoteLogger.log("TIMER", "Time was really late: " + (elapsed - stageTime)
                        + "ms. PauseTime: "
                        + timer.getPauseStart() + " TotalPauseTime: " + timer.getPausedTotal());
                RemoteLogger.log("TIMER", "In pausedtime: " + stageTime
                        + " but it was " + elapsed);
                RemoteLogger.log("TIMER", "In realtime: " + alarmTime
                        + " but it was: " + realTime);
            }
        }

        // Advance to the next stage.
        if (currentStage == null || currentStage.getStageMode() == PlanStageMode.TIME) {
            updateStageAt(elapsed, true);
        }
    }

    /**
     * time must be wall-clock ms because the alarm type is RTC_WAKEUP; ids below the wake id also
     * record it in alarmTimes for missed-alarm replay.
     */
    private void scheduleAlarm(long time, String action, int id) {
        RemoteLogger.log("RUN", "Setting alarm: " + action + " : "
                + new Date(time) + " : " + time);
        if (id < alarmIdWake) {
            alarmTimes[id - 1] = time;
        }

        // From Android M, setExactAndAllowWhileIdle lets the alarm fire in Doze; older releases
        // use setExact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, alarmIntent(action, id));
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, alarmIntent(action, id));
        }
    }

    /*
     * First stage advance, using the last known location.
     */
    public void startStage() {
        // Passes true so the last known location is applied before the first stage begins.
        updateStage(true);
    }

    public void updateStage(boolean getLastLocation) {
        updateStageAt(PausableTimer.getInstance().getElapsed(), getLastLocation);
    }

    /**
     * This method is called to advance the current run to the next stage.
     * It will get the next stage from the session and transitions to that. It will also
     * notify the user of the change.
     * @param time The time since start in ms.
     * @param getLastLocation If true the last known location is used before advancing.
     */
    public void updateStageAt(long time, boolean getLastLocation) {
        // The timer is started on each advance, so a paused run resumes at a stage change. The
        // last location is applied first, so distance is current before the session picks the next
        // stage.
        PausableTimer.getInstance().start();
        if (getLastLocation) {
            forceLastLocation();
        }

        // Reset the pace watchers for the new stage.
        resetPaceWatchers(null);

        PlanStage nextStageObj = session.advanceStage(time,
                OpenMode.valueOf(getStringPref("openMode", "NORMAL")));
        // The pattern arrays alternate off and on durations starting with a 0 ms delay, and -1
        // means no repeat; run end gives four 500 ms pulses, walk or warm-up gives two, and other
        // stages get one 1000 ms buzz.
        if (vibrator != null) {
            if (nextStageObj == null) {
                vibrator.vibrate(new long[] {0, 500, 200, 500, 200, 500, 200, 500}, -1);
            } else if (nextStageObj.getStageType() == PlanStageType.WALK
                        || nextStageObj.getStageType() == PlanStageType.WARM_UP) {
                vibrator.vibrate(new long[] {0, 500, 200, 500}, -1);
            } else {
                vibrator.vibrate(1000);
            }
        }

        if (nextStageObj != null) {
            RemoteLogger.log("STAGE", "Stage is now: " + nextStageObj.getCode());

            if (tempoSource != null) {
                // Active stage types use runBpm and others use walkBpm; either is -1 when its
                // tempo option is off.
                tempoSource.setBpm(nextStageObj.getStageType().isActive() ? runBpm : walkBpm);
            }

            if (announcer != null) {
                announcer.notify(nextStageObj.getStageType().getPrompt(), 1, true, false, false);
                announcer.play(nextStageObj.getStageType().getResId(), false);
            }

            // currentStage still holds the stage that just ended, so these stats describe it; the
            // check is skipped on the first advance.
            if (currentStage != null) {
                boolean done = currentStage.isStageDone();
                if ((!done || warmupAnnouncements)
                        && getBooleanPref("intervalStat", true)) {
                    announceStatsNow(false);
                }
            }

            // Only TIME stages get a stage alarm; DISTANCE stages are checked on each accepted
            // location, and FREE stages notify the listener and wait.
            switch (nextStageObj.getStageMode()) {
                case TIME:
                    scheduleStageAlarm(nextStageObj);
                    break;
                case DISTANCE:
                    alarmTime = 0;
                    RemoteLogger.log("RUN", "Setting DISTANCE");
                    // Don't configure the alarm as will be checking with each location update.
                    break;
                case FREE:
                    RemoteLogger.log("RUN", "Setting FREE");
                    if (statusListener != null) {
                        statusListener.onFreeStage();
                    }
                    break;
            }

            // Must be assigned before onPeriodicUpdate and checkHalfway, since both read the
            // current stage.
            currentStage = nextStageObj;
            if (warmupAnnouncements || !nextStageObj.getStageType().isWarmup()) {
                onPeriodicUpdate();
            }

            if (!currentStage.getStageType().isWarmup()) {
                checkHalfway();
            }
        } else if (currentStage != null) {
            // Reached only while a previous stage exists, and currentStage is cleared afterwards,
            // so a repeated null advance cannot complete the run twice. stopRun is called here
            // directly only when there is no announcer.
            completeRun();

            if (announcer != null) {
                RemoteLogger.log("RUN", "Run Complete. Announcing.");
                announcer.notify("Well done, you have completed your run today.", 1, true, false, true);
                announcer.play(R.raw.complete, true);
            } else {
                stopRun();
            }

            currentStage = null;
        }
    }

    /**
     * Called with null on stage changes, and with a location on pause or a filter reset so the
     * watchers start from that point.
     */
    private void resetPaceWatchers(Location l) {
        for (PaceCalculator calculator : spotWatchers) {
            calculator.reset(l);
        }
    }

    /**
     * Runs the alarms whose time has passed without them firing.
     */
    final void checkMissedAlarms() {
        // Scans the three tracked slots against the current wall-clock time; handleAction clears
        // each slot before dispatch, so each missed alarm is replayed once unless its handler
        // schedules it again.
        for (int i = 0; i < 3; i++) {
            if (alarmTimes[i] > 0 && alarmTimes[i] < System.currentTimeMillis()) {
                RemoteLogger.log("ALARM", "Found missed alarm : "
                        + alarmActions[i] + " : " + alarmTime + " < "
                        + System.currentTimeMillis());
                handleAction(alarmActions[i]);
            }
        }
    }

    /**
     * Tells the system to run an alarm for a time based stage.
     * @param nextStage The given stage.
     */
    private void scheduleStageAlarm(PlanStage nextStage) {
        // getConvertedTime supplies the wall-clock time that the RTC alarm needs; the value is
        // kept in alarmTime for the timing logs in onAlarm.
        alarmTime = nextStage.getConvertedTime();
        RemoteLogger.log("ALARM", "Setting alarm for : " + alarmTime);
        scheduleAlarm(alarmTime, "com.taltarex.actions.ALARM", alarmIdAlarm);
    }

    /**
     * halfwayFlag: -1 means no halfway announcement, 0 means not decided, and 1 means watch
     * distance. For time-only plans the midpoint is fetched and scheduled once, while
     * halfwayTime is 0.
     */
    private void checkHalfway() {
        // Re-evaluated on each non-warm-up stage. A free stage forces -1. A distance stage only
        // raises 0 to 1, so -1 is never undone. A time-only plan fetches the midpoint once,
        // because halfwayTime is non-zero afterwards.
        if (session.hasFreeStage()) {
            // No halfway announcement with free stages.
            halfwayFlag = -1;
        } else if (session.hasDistanceStage()) {
            if (halfwayFlag == 0) {
                halfwayFlag = 1;
            }
        } else if (halfwayTime == 0) {
            halfwayTime = session.getMidpointTime();
            scheduleHalfwayAlarm();
        }
    }

    /**
     * The midpoint is elapsed run time, so the pause offset is added to get the wall-clock alarm
     * time; onHalfway calls this again when it fires early.
     */
    private void scheduleHalfwayAlarm() {
        this.scheduleAlarm(PausableTimer.getInstance().addPauseOffset(halfwayTime),
                "com.taltarex.actions.HALFWAY", alarmIdHalfway);
    }

    /**
     * Get a pending intent to be fired when an alarm is received.
     * @param action The action string to be delivered.
     * @param requestCode A unique integer to identify the alarm so the old intent can be cancelled.
     * @return Pending intent for broadcast.
     */
    private PendingIntent alarmIntent(String action, int requestCode) {
        // The intent names only the action, and the receiver registered in initialise picks it up.
        // stopRun cancels by rebuilding the same action and request code.
        Intent i = new Intent(action);
        return PendingIntent.getBroadcast(this, requestCode, i, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Starts a notification.
     */
    private void startForegroundNotification() {
        // Both branches post the same content under id 1 and open RunScreen on tap; only Android O
        // and later need the channel.
        NotificationCompat.Builder mBuilder;
        PendingIntent resultPendingIntent;

        Intent resultIntent = new Intent(getApplicationContext(), RunScreen.class);
        resultPendingIntent = PendingIntent.getActivity(this, 1,
                resultIntent, 0);

        final String CHANNEL_ID = "my_service";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(CHANNEL_ID, "Taltarex Background Service");

            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.icon_notification)
                    .setContentTitle("TaltaRex")
                    .setContentText("TaltaRex run in progress")
                    .setAutoCancel(true)
                    .setContentIntent(resultPendingIntent)
                    .build();

            startForeground(1, notification);
        } else {
            // Older Android. Keep the old behaviour.
            mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle("TaltaRex")
                .setContentText("TaltaRex run in progress")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent);
            Notification notification = mBuilder.build();
            startForeground(1, notification);
        }
    }

    /**
     * IMPORTANCE_NONE keeps the foreground notification's channel silent; creating a channel with
     * an existing id does not add a second one.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel(String channelId, String channelName){
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
    }

    /**
     * Called by Android when the service is really stopping. If we have not stopped, we stop.
     */
    @Override
    public void onDestroy() {
        // Tears the run down even if stopRun was already called; the fields stopRun nulls make
        // most of that second pass do nothing.
        RemoteLogger.log("RUNSERVICE", "Killing run service");
        stopRun();
        AnalyticsTracker.init(getApplication()).stop2();
        super.onDestroy();
    }

    private void releasePlayer(MediaPlayer p) {
        if (p != null) {
            p.release();
        }
    }

    /**
     * Cancels each alarm by rebuilding a PendingIntent with the same action and request code.
     */
    public void stopRun() {
        AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
        am.cancel(alarmIntent("com.taltarex.actions.ALARM", alarmIdAlarm));
        am.cancel(alarmIntent("com.taltarex.actions.PERIODIC", alarmIdPeriodic));
        am.cancel(alarmIntent("com.taltarex.actions.HALFWAY", alarmIdHalfway));
        am.cancel(alarmIntent("com.taltarex.actions.WAKE", alarmIdWake));

        Wearable.getMessageClient(this).removeListener(this);
        stopForegroundNotification();

        // Locked on the service, like onLocationUpdate, so an update in progress finishes before
        // the GPS listeners are removed. Fields are nulled so a later startRunning builds a new
        // announcer and wake lock.
        synchronized(this) {
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }

            if (announcer != null) {
                announcer.stop();
                announcer = null;
            }

            if (tempoSource != null) {
                tempoSource.shutdown();
                tempoSource = null;
            }

            if (runSensors != null) {
                runSensors.release();
            }

            if (alarmPlayer != null) {
                releasePlayer(alarmPlayer);
                alarmPlayer = null;
            }

            if (actionReceiver != null) {
                unregisterReceiver(actionReceiver);
                actionReceiver = null;
            }

            // Listeners are removed while locationManager still holds its reference; stopGps then
            // clears it.
            unregisterGpsListeners();
            stopGps();
        }
    }

    private void stopForegroundNotification() {
        stopForeground(true);
    }

    /**
     * Unlike completion, this saves nothing; the status goes to ABORTED after cleanup, and
     * updateStats stops its loop on that status.
     */
    public void abort() {
        stopRun();
        setStatus(RunServiceStatus.ABORTED);
    }

    /**
     * Returns the id of the last saved completion.
     * @return Completion id, or 0 if no completion has been saved.
     */
    public long getCompletionId() {
        return completionId;
    }

    /**
     * Finalises the run. We have completed the last stage. Get the latest
     * stats from the plan and save them as a completion.
     */
    public void completeRun() {
        // Reporting in recordCompletion runs before the save, so it works on the built completion;
        // completionId is set only after saveCompletion returns. The status turns COMPLETE before
        // the optional resync.
        PlanCompletion completion = this.session.buildCompletion();

        RemoteLogger.log("DATA", "Plan datapoints: " + session.getDataRecord().getDataPoints().size());
        RemoteLogger.log("DATA", "Completion datapoints: " + completion.getDataRecord().getDataPoints().size());
        RemoteLogger.log("DATA", "Completion size: " + completion.getDataRecord().toBytes().length);

        SyncHelper syncHelper = new SyncHelper(this);

        recordCompletion(completion);
        RunDatabase datastore = new RunDatabase(this);
        RemoteLogger.log("SYNC", "Marking complete");
        datastore.setInstanceCompleted(session.getInstanceId());

        RemoteLogger.log("SYNC", "Inserting plan");
        completionId = datastore.saveCompletion(completion);
        datastore.assignCompletionsToUser();
        RemoteLogger.log("SYNC", "Finished inserting plan");

        setStatus(RunServiceStatus.COMPLETE);
        if (syncHelper.getCurrentAccount() != null) {
            syncHelper.resyncCurrentAccount();
        }
    }

    /**
     * Runs only when the amEligible preference exists. Example: amCount stored as 2 with
     * amPurchase true and amEligible "X" sends label "PX" with value "3" and saves 3.
     */
    private void recordCompletion(PlanCompletion completion) {
        SharedPreferences prefs = this.getPrefs();

        if (prefs.contains("amEligible")) {
            int amCount = prefs.getInt("amCount", 0) + 1;
            String entry = prefs.getBoolean("amPurchase", false) ? "P" : "";

            analyticsTracker.trackEvent("AMDone", entry + prefs.getString("amEligible", "error"),
                    "" + amCount, 1);
            analyticsTracker.dispatch();
            prefs.edit().putInt("amCount", amCount).commit();

            completion.computeTotals();
            Analytics.sendAnalyticsAsync(this, "run-complete", new String[][]{
                            {"number", "" + amCount},
                            {"userstate", entry + prefs.getString("amEligible", "error")},
                            {"millis", "" + completion.getRunTime()},
                            {"metres", "" + completion.getRunDistance()}
                    }
            );
        }

        // MFP support, only when no sync account is set
        if (prefs.contains("mfp_access")) {
            if (new SyncHelper(this).getCurrentAccount() != null) {
                return;
            }

            uploadToMfp(completion, prefs.getString("mfp_access", null), this);
        }
    }

    /**
     * Static, so it can be called without a running service; the stored mfpDefault value, or the
     * literal default, is passed to the completion before the post task runs.
     */
    public static void uploadToMfp(PlanCompletion completion, String token, Context context) {
        completion.fillAction(token,
                PreferenceManager.getDefaultSharedPreferences(context).getString("mfpDefault",
                        "134028375027565"));
        MfpAction mfpAction = completion.getAction();
        new MfpPostTask(mfpAction).execute();
    }

    /**
     * Only obtains the manager; no updates arrive until registerGpsListeners runs.
     */
    private void startGps() {
        RemoteLogger.log("GPS", "Starting GPS");
        locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
    }

    /**
     * Only drops the reference, so callers remove listeners first, as startRun and stopRun do.
     */
    private void stopGps() {
        RemoteLogger.log("GPS", "Stopping GPS");
        if (locationManager != null) {
            RemoteLogger.log("GPS", "Stopping GPS *");
            locationManager = null;
        }
    }

    /**
     * Deregister all the current GPS listeners, then register them again after a delay.
     */
    private void reregisterGps() {
        // Keeps locationManager, so the delayed task posted here can register on it again a second
        // later.
        RemoteLogger.log("GPS", "Reregister");
        unregisterGpsListeners();
        handler.postDelayed(new ServiceTaskRunnable(this), 1000);
    }

    /**
     * Registers three GPS-provider requests: a PendingIntent broadcast every 10 s delivered as
     * LOCATION_READY, gpsListener every 2 s, and gpsDistanceListener every 10 s with a 10 m
     * minimum. An IllegalArgumentException clears locationManager, which turns off GPS event
     * handling and the last-location lookup.
     */
    @SuppressLint("MissingPermission")
    final void registerGpsListeners() {
        RemoteLogger.log("GPS", "Register Listeners");
        try {
            if (locationManager != null) {
                RemoteLogger.log("GPS", "Register Listeners *");

                locationManager.addGpsStatusListener(gpsStatusListener);
                locationIntent = PendingIntent.getBroadcast(this, 0,
                        new Intent("com.taltarex.LOCATION_READY"),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        10000, 0, locationIntent);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        2000, 0, gpsListener);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        10000, 10, gpsDistanceListener);
                skipGpsReset();
            }
        } catch (IllegalArgumentException ex) {
            locationManager = null;
        }
    }

    final void skipGpsReset() {
        RemoteLogger.log("GPS", "NOT Resetting GPS chip");
    }

    private void unregisterGpsListeners() {
        RemoteLogger.log("GPS", "Deregister Listeners");
        if (locationManager != null) {
            RemoteLogger.log("GPS", "Deregister Listeners *");
            locationManager.removeGpsStatusListener(gpsStatusListener);
            locationManager.removeUpdates(gpsListener);
            locationManager.removeUpdates(locationIntent);
            locationManager.removeUpdates(gpsDistanceListener);
        }
    }

    /**
     * The announcer and wake lock are created once and kept across calls. The partial wake lock
     * keeps the CPU running with the screen off until stopRun releases it.
     */
    public void startRunning(boolean stopMusic) {
        if (announcer == null) {
            AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            announcer = new MediaAnnouncer(this, audio,
                    getBooleanPref("duckVolume", false),
                    getBooleanPref("volumeTweak", true));
        }

        PowerManager pm = (PowerManager)getSystemService(
                Context.POWER_SERVICE);
        if (wakeLock == null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "taltarex:runwakelock");
            wakeLock.acquire();
        }

        // While still waiting for GPS, a call without stopMusic returns after the announcer and
        // wake lock are set up; with stopMusic, the announcers are silenced and the run starts
        // without a fix.
        if (getStatus() == RunServiceStatus.WAITING_GPS) {
            if (!stopMusic) {
                return;
            }
            setRunning(false);
        }

        alarmPace = getFloatPref("alarmPace");
        alarmPaceEnabled = isPrefEnabled("alarmPaceEnabled");
        if (alarmPaceEnabled) {
            alarmPlayer = MediaPlayer.create(this, R.raw.alarm_low);
        }

        // The timer restarts from zero here, so every elapsed-time target below is measured from
        // this call.
        PausableTimer.reset();
        if (tempoSource != null) {
            tempoSource.startPlayback();
        } else if (externalPlayer != null) {
            // With an external player and no tempo source, media key events are sent when the
            // announcer's speech finishes.
            this.announcer.setOnFinished(new MediaKeySequenceRunnable(this));
        }

        // STARTED must be set before wakeUp and startStage, because handleAction ignores alarm
        // actions in any other status.
        setStatus(RunServiceStatus.STARTED);
        wakeUp();
        startStage();
        startTicker();
    }

    /**
     * The poll thread gets a main-looper handler, so work it posts runs on the main thread rather
     * than on the poller.
     */
    private void startTicker() {
        Handler handler = new Handler(Looper.getMainLooper());
        new StatusPollThread(this, handler).start();
    }

    void postDelayedKey(int mode, int key, long timeAdd) {
        handler.postDelayed(new KeyEventBroadcastRunnable(this, mode, key), timeAdd);
    }

    /**
     * Splits externalPlayer at its first bar into package and class names; without a bar,
     * substring(0, -1) throws StringIndexOutOfBoundsException. The KeyEvent uses uptime for both
     * down and event time, with repeat 0.
     */
    Intent buildMediaIntent(long uptime, int mode, int key) {
        Intent media = new Intent();
        media.setComponent(new ComponentName(
                externalPlayer.substring(0, externalPlayer.indexOf('|')),
                externalPlayer.substring(externalPlayer.indexOf('|') + 1))
        );
        media.setAction(Intent.ACTION_MEDIA_BUTTON);
        media.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(uptime, uptime, mode, key, 0));
        return media;
    }

    public String getExternalPlayer() {
        return externalPlayer;
    }

    /**
     * Returns 1 for a missing key; setupTempo's default spec relies on that.
     */
    private long getLongPref(String key) {
        ensurePrefs();
        return prefs.getLong(key, 1);
    }

    private float getFloatPref(String key) {
        ensurePrefs();
        return prefs.getFloat(key, 0.0f);
    }

    private boolean isPrefEnabled(String key) {
        return getBooleanPref(key, false);
    }

    boolean getBooleanPref(String key, boolean defaultValue) {
        ensurePrefs();
        return prefs.getBoolean(key, defaultValue);
    }

    private String getStringPref(String key, String defaultValue) {
        ensurePrefs();
        return prefs.getString(key, defaultValue);
    }

    /**
     * Synchronized lazy load, so concurrent callers get one preferences reference; getPrefs does
     * the same and also returns it.
     */
    private void ensurePrefs() {
        synchronized(this) {
            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(this);
            }
        }
    }

    private void forceLastLocation() {
        // When not running, the session is only given a zero distance step; no location is read.
        if (!running) {
            session.addDistance(0.0f);
            return;
        }

        if (locationManager != null) {
            // The last known fix is passed with forceLostFix true; if it is not newer than
            // lastLocation, onLocationUpdate still adds a zero distance step.
            Location l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (l != null && !UpgradeCodes.isUpgradeUnlocked(this)) {
                onLocationUpdate(l, true, "FORCE");
            }
        }
    }

    /**
     * Kept for later sessions too, since attachSession forwards numericSink; the order of
     * setDisplay and attachSession does not matter.
     */
    public void setDisplay(NumericSink l) {
        this.numericSink = l;
        if (session != null) {
            session.setDisplay(l);
        }
    }

    public void setStatusListener(RunServiceCallbacks l) {
        statusListener = l;
    }

    public RunServiceStatus getStatus() {
        return status;
    }

    /**
     * Re-registers the listeners and marks the loss, so onFixGained can announce the restore; the
     * spoken warning depends on the gpsSignal preference, which defaults to on.
     */
    private void onFixLost() {
        RemoteLogger.log("GPS", "Lost Fix: " + status);

        reregisterGps();
        gpsLost = true;
        if (announcer != null && PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("gpsSignal", true)) {
            announcer.notify("Lost GPS signal", 4, true, false, false);
        }
    }

    /**
     * While waiting for GPS, a fix moves the status to READY or WAITING_TTS, with no restore
     * message; during a run it announces a restore only after a recorded loss.
     */
    private void onFixGained() {
        lastFixTime = System.currentTimeMillis();
        RemoteLogger.log("GPS", "Got Fix: " + status);

        gotFix = true;
        if (status == RunServiceStatus.WAITING_GPS) {
            if (announcer != null) {
                setStatus(RunServiceStatus.READY);
            } else {
                setStatus(RunServiceStatus.WAITING_TTS);
            }
        } else {
            if (announcer != null && gpsLost && PreferenceManager.getDefaultSharedPreferences(
                    this).getBoolean("gpsSignal", true)) {
                announcer.notify("Restored GPS signal", 4, true, false, false);
            }

            gpsLost = false;
        }
    }

    /**
     * Every watcher gets the location, but only the long watcher's pace drives the alarm. A
     * PaceWatcherException is logged and swallowed, so the caller still records the location and
     * adds distance.
     */
    private void updatePace(Location l) {
        try {
            for (PaceCalculator calcPace : spotWatchers) {
                calcPace.addLocation(l);
            }

            pace = longPaceWatcher.getPace();

            // Pace alarm: when enabled, not walking and the pace exceeds the alarm pace
            if (currentStage != null
                    && !currentStage.isStageDone()) {
                // The pace alarm needs the option enabled, a stage still in progress, a stage type
                // other than WALK, and a loaded player.
                if (alarmPaceEnabled
                        && currentStage.getStageType() != PlanStageType.WALK
                        && pace > alarmPace
                        && alarmPlayer != null) {
                    alarmPlayer.start();
                }
            }
        } catch (PaceWatcherException ex) {
            ex.printStackTrace();
            RemoteLogger.log("SPOT", "Over distance. Not adding spot location");
        }
    }

    final void logGpsStatus(String message) {
        if (status == RunServiceStatus.WAITING_GPS) {
            RemoteLogger.log("GPS", message);
        }
    }

    /**
     * The listener's reference is checked first, so events that arrive after the reference is
     * cleared are ignored.
     */
    void onGpsEvent(int event) {
        if (locationManager == null) {
            return;
        }

        if (locationManager != null) {
            statusListener.onGpsStatus(locationManager);
        }

        switch (event) {
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                RemoteLogger.log("GPS", "First fix event");
                if (!hasFix) {
                    hasFix = true;
                    onFixGained();
                }
                break;
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                // The local status shadows the field, so the run status is read through
                // this.status.
                GpsStatus status = locationManager.getGpsStatus(null);
                if (this.status == RunServiceStatus.WAITING_GPS) {
                    RemoteLogger.log("GPS", "Satellite status");
                    for (GpsSatellite gpsS : status.getSatellites()) {
                        RemoteLogger.log("GPS", "Satellite status: alm "
                            + gpsS.hasAlmanac() + " eph "
                            + gpsS.hasEphemeris() + " fix "
                            + gpsS.usedInFix() + " snr "
                            + gpsS.getSnr());
                    }
                }

                // The fix counts as lost when no location arrived in the last 31 seconds.
                boolean receiving = lastLocation != null && ((
                        System.currentTimeMillis() - lastFixTime) < 31000);
                if (receiving != hasFix) {
                    if (receiving) {
                        onFixGained();
                    } else {
                        onFixLost();
                    }
                    hasFix = receiving;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called by the network listener or the GPS listener. Handle location update messages and
     * record them or ignore them as appropriate. The recording also checks if the next stage
     * needs to be started.
     */
    synchronized void onLocationUpdate(Location location, boolean forceLostFix,
            String type) {
        // Synchronized with stopRun, so listener callbacks, forced fixes and other threads never
        // interleave here. A location is used only when it is newer than lastLocation; the first
        // one is just stored as the starting point.
        lastFixTime = System.currentTimeMillis();
        if (location != null) {
            RemoteLogger.log("GPS", "Location update: "
                    + type + " : "
                    + location.getLatitude() + " : "
                    +  location.getLongitude() + " : "
                    +  location.getTime() + " @ " + lastFixTime
                    + " (offset " + (lastFixTime - location.getTime()) + ")");
        }

        // Only use new locations that are newer than the last one.
        if (location != null && (lastLocation == null
                || lastLocation.getTime() < location.getTime())) {
            // We should have a fix
            if (!hasFix) {
                // The first newer location after a loss counts as a regained fix; later ones only
                // notify the listener.
                hasFix = true;
                onFixGained();
            } else if(statusListener != null) {
                statusListener.onLocationReceived();
            }

            // Are we paused, if so, we won't do any more..
            if (PausableTimer.getInstance().isPaused()) {
                // While paused the anchor still moves and the watchers restart, so ground covered
                // during the pause is not counted on resume.
                lastLocation = location;
                resetPaceWatchers(location);
                return;
            }

            if (lastLocation != null && session != null) {
                // Example: lastLocation at 10000 ms and this one at 12000 ms gives spotTime 2000;
                // an OverDistanceException still supplies a distance, and that distance goes on to
                // the filter.
                long spotTime = location.getTime() - lastLocation.getTime();
                float actualDistance;

                if (spotTime > 0) {
                    RemoteLogger.log("GPS", "Using location");
                    try {
                        actualDistance = DistanceCalculator.distanceBetween(lastLocation, location);
                    } catch (OverDistanceException ex) {
                        actualDistance = ex.getDistance();
                    }

                    // With filtermode off, the filter result is ignored and every newer location
                    // is used.
                    boolean filterPass = filterLocation(spotTime, actualDistance, location);

                    // Drop a filtered location when the filter mode is on.
                    if (!filterPass && getBooleanPref("filtermode", true)) {
                        return;
                    }

                    // The pace update and spot record come before the distance step; the short
                    // watcher's delta replaces the raw distance whenever it is positive.
                    updatePace(location);
                    recordLocation(location);

                    // Prefer the short watcher's distance when it has one.
                    float distance = (shortPaceWatcher.getDistanceDelta() > 0)
                            ? shortPaceWatcher.getDistanceDelta() : actualDistance;
                    session.addDistance(distance);
                    lastLocation = location;

                    // The remaining distance is read before the advance and given to the new stage
                    // as extra; the advance may end the run, which leaves currentStage null.
                    if (currentStage != null && currentStage.isDistanceUnmet()) {
                        float extra = currentStage.remainingDistance();
                        updateStage(false);
                        if (currentStage != null) {
                            currentStage.setExtra(extra);
                        }
                    } else if (halfwayFlag > 0 && session.isPastHalfway()) {
                        // Set to -1 first, so the distance-based halfway message is spoken once.
                        halfwayFlag = -1;
                        announceHalfway();
                    }
                }
            } else {
                lastLocation = location;
            }
        } else {
            RemoteLogger.log("GPS", "Location is null or duplicate");
            // With forceLostFix set, a null or stale location still gives the session a zero
            // distance step.
            if (forceLostFix) {
                session.addDistance(0.0f);
            }
        }
    }

    /**
     * Checks whether a new GPS segment should be used, from the pace over it.
     * @param spotTime The time between the two locations.
     * @param location New location being considered for use.
     * @param distance Distance of the current GPS segment.
     * @return True if the location should be used.
     */
    private boolean filterLocation(long spotTime, float distance, Location location) {
        // segmentPace from StageCompletion.calcPace is "bad" when it is non-zero and not above 4.
        // Bad segments pass until five good ones are counted; after that they are rejected. A bad
        // segment seen while badUpdates is already above 5 re-anchors lastLocation and the
        // watchers and clears goodUpdates, so the next bad segment passes.
        float segmentPace;
        if (spotTime == 0) {
            RemoteLogger.log("FILTER", "Spottime was zero, don't use");
            return false;
        }

        segmentPace = StageCompletion.calcPace(distance, spotTime);
        if (segmentPace != 0 && !(segmentPace > 4)) {
            // Example: after 5 good segments, the next 6 bad ones are rejected; the 7th re-anchors
            // and is also rejected, but the 8th passes because goodUpdates is 0.
            if (goodUpdates > 4) {
                if (badUpdates > 5) {
                    // Accept it this time and reset the pace watchers.
                    goodUpdates = 0;
                    RemoteLogger.log("GPS", "Too many bad GPS updates, resetting counts. Pace: " + segmentPace);
                    lastLocation = location;
                    resetPaceWatchers(location);
                } else {
                    RemoteLogger.log("GPS", "Got a bad GPS update. Pace: " + segmentPace);
                }
                badUpdates++;
                return false;
            }

            RemoteLogger.log("GPS", "No good GPS established. Allowing bad update. Pace: " + segmentPace);
            goodUpdates = 0;
            return true;
        }

        // Any good segment clears the bad streak, so only consecutive bad segments count toward a
        // re-anchor.
        badUpdates = 0;
        goodUpdates++;
        return true;
    }

    public Announcer getAnnouncer() {
        return announcer;
    }

    /**
     * Records the location in the plan at most once every 10 seconds.
     * @param spotLoc The location that was used for a spot record.
     */
    private void recordLocation(Location spotLoc) {
        // Needs a current stage. The 9900 ms gate leaves 100 ms of slack, so fixes roughly 10 s
        // apart are recorded; the first recorded location also starts the stats loop.
        if (currentStage != null) {
            if ((spotLoc.getTime() - lastSpotTime) < 9900) {
                return;
            }

            lastSpotTime = spotLoc.getTime();
            initHeartRateAndSpeed();

            session.getDataRecord().setHasLocation(true);
            RecordedLocation loc = new RecordedLocation(spotLoc, session.getStartTime(),
                    currentStage.getCode());
            session.getPlanRecord().addLocation(loc);
        }
    }

    /**
     * TTS reports on its own terms, so the status is handed to TtsInitRunnable on the service
     * handler.
     */
    @Override
    public void onInit(int status) {
        handler.post(new TtsInitRunnable(this, status));
    }

    /**
     * Lets the UI know TTS could not be used; without a listener, nothing is reported.
     */
    final void notifySpeechUnavailable() {
        if (statusListener != null) {
            statusListener.onSpeechUnavailable();
        }
    }

    public BasePlayer getTempoSource() {
        return tempoSource;
    }

    /**
     * Starts the periodic stats updates once.
     */
    private void initHeartRateAndSpeed() {
        // The flag makes the 5 s stats loop start once, whether the first location record or the
        // heart-rate connection triggers it.
        RemoteLogger.log("HR", "initHrAndSpeed");
        if (!hrInitialised) {
            RemoteLogger.log("HR", "initHrAndSpeed: true");
            hrInitialised = true;
            updateStats();
        }
    }

    /**
     * Logs a data point and schedules the next update in 5 seconds, until the run
     * has ended.
     */
    final void updateStats() {
        // Stops on ABORTED, CLOSED or COMPLETE; otherwise it posts the next run 5 s later before
        // logging, so a failure in logDataPoint comes after the next run is posted.
        RemoteLogger.log("HR", "updateStats");
        long pausedTime = PausableTimer.getInstance().getElapsed();
        RunServiceStatus status = getStatus();
        if (status == RunServiceStatus.ABORTED || status == RunServiceStatus.CLOSED
                || status == RunServiceStatus.COMPLETE) {
            RemoteLogger.log("HR", "updateStats: done");
            return;
        }

        handler.postDelayed(new DelayedServiceRunnable(this), 5000);
        // A data point needs enough short-watcher points or a connected heart-rate sensor; the
        // elapsed time was captured before the post.
        if (shortPaceWatcher.hasEnoughPoints() || hasHeartRate) {
            session.logDataPoint(pausedTime, runSensors.getLastHeartRate(), shortPaceWatcher,
                    running);
        }
    }

    /**
     * Logs every transition; without a listener the change still happens, but nobody is notified.
     */
    public void setStatus(RunServiceStatus newStatus) {
        RemoteLogger.log("STATUS", this.status.toString() + " -> " + newStatus.toString());
        this.status = newStatus;
        if (statusListener != null) {
            statusListener.setStatus(newStatus);
        } else {
            RemoteLogger.log("STATUS", "No status listener");
        }
    }

    private SharedPreferences getPrefs() {
        synchronized(this) {
            if (prefs == null) {
                prefs =
                        PreferenceManager.getDefaultSharedPreferences(this);
            }
        }
        return prefs;
    }

    /**
     * Acts only after a stage has started and only once, because the tracker becomes a
     * HeartRateSensor. The profile is reloaded into the new tracker before the session receives
     * it.
     */
    public void onHeartRateConnected() {
        if (currentStage != null && !(heartRateSource instanceof HeartRateSensor)) {
            RemoteLogger.log("HR", "Setting hasHeartRate");
            hasHeartRate = true;
            heartRateSource = new HeartRateSensor();

            loadRunnerProfile();
            if (session != null) {
                session.setCalorieTracker(heartRateSource);
            }

            initHeartRateAndSpeed();
            session.getDataRecord().setHasHeartRate(true);
        }
    }

    CalorieTracker getHeartRateSource() {
        return heartRateSource;
    }

    public PlanStage getCurrentStage() {
        return currentStage;
    }

    /**
     * Creates the alerts on demand, so wakeUp can send sensor data even if initialise has not run
     * yet.
     */
    public HeartRateZoneAlerts getSensors() {
        ensureSensors();
        return runSensors;
    }
}
