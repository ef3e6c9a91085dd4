/*
 * Runs the screen for a run in progress. It starts and binds the run service, then handles each
 * status the service reports in handleStatus. It keeps the buttons, GPS dialog, heart-rate views
 * and music controls in step with that status. Setup follows the statuses in order: NEW shows the
 * plan dialog, initialises the service and checks Bluetooth. INITIALISED attaches the plan and
 * begins, after a location permission check when GPS is on. STARTED starts display updates and the
 * music listener, and COMPLETE, CLOSED and ABORTED wind things down. The service gets the display
 * only while the screen is visible.
 */
package com.taltarex.companion;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.taltarex.companion.hrm.HrmReading;
import com.taltarex.companion.hrm.MonitorListener;
import com.taltarex.companion.music.BasePlayer;
import com.taltarex.util.RemoteLogger;

/**
 * The main run screen, where users monitor a run in progress.
 * @see RunService
 */
public class RunScreen extends Activity implements MonitorListener {
    /**
     * Heart-rate widgets, written from each reading in onReading.
     */
    private TextView heartRateView;
    private TextView hrmStatusView;
    private ImageView hrmIconView;
    /**
     * initViews reassigns these button fields each time the layout is rebuilt, so they refer to
     * the current layout only after it has run.
     */
    Button pauseButton;
    Button resumeButton;
    Button abortButton;
    Button finishButton;
    Button skipButton;
    private Button dataToggleButton;
    Button lockButton;
    Button rotateButton;
    Button volumeButton;
    Button musicControlButton;
    Button nextTrackButton;
    Button previousTrackButton;
    /**
     * Loaded in initViews, with each duration set to 300 ms.
     */
    private Animation buttonAnimation;
    private Animation slideInAnimation;
    private Animation slideOutAnimation;

    /**
     * The bound background service running the plan.
     */
    RunService runService;

    /**
     * Tracker that records the run screen view and run completions, keyed by the plan code.
     */
    GoogleAnalyticsTracker analyticsTracker;

    /**
     * Whether GPS is used for this run.
     */
    boolean gpsEnabled = true;

    /**
     * Whether the GPS dialog needs to be displayed (set when the plan dialog has no message)
     */
    boolean gpsDialogPending = false;

    /**
     * The current plan.
     */
    RunTracker runPlan;

    RunFormatter settingsHelper;

    /**
     * User preferences, loaded on demand.
     */
    private SharedPreferences preferences;

    /**
     * The last reading from the heart rate monitor.
     */
    private HrmReading heartRateReading;

    /**
     * Last state passed to updateButtons. onConfigurationChanged applies it again after rebuilding
     * the layout. It stays null until the first update.
     */
    private RunServiceStatus lastStatus;
    /**
     * When set, the back button is ignored.
     */
    boolean backLocked = false;

    /**
     * Orientation value last stored for the layout. onConfigurationChanged rebuilds the views only
     * when the new configuration differs from it.
     */
    private int orientation = 0;

    /**
     * Whether text to speech has been requested
     */
    boolean ttsRequested = false;

    /**
     * Whether a countdown is shown
     */
    boolean countdownEnabled = true;

    /**
     * Updates the run display
     */
    RunDisplayUpdater displayController;

    /**
     * Handles the connection to RunService
     */
    private final ServiceConnection serviceConnection = new RunServiceConnection(this);
    /**
     * Progress dialog shown while waiting for a GPS fix. It is null whenever no dialog is open,
     * and dismissGpsDialog restores that.
     */
    ProgressDialog gpsDialog;
    /**
     * Text last shown in the GPS dialog. It depends on whether the plan has a distance stage.
     */
    String gpsMessage = "";
    /**
     * Callbacks that the service uses to report status back to this screen.
     */
    RunServiceCallbacks statusListener = new RunScreenServiceCallbacks(this);

    /**
     * True while the side panel and control bar are hidden. hideControls and showControls keep it
     * in step with the views.
     */
    boolean controlsHidden = false;
    /**
     * Set once a monitor connection is started. It decides the idle "Ready" text and whether
     * rotation shows the heart-rate views again.
     */
    private boolean hrmEnabled;

    /**
     * Returns true when fine or coarse location is already granted. Otherwise it asks for fine
     * location under request code 502 and returns false, so the caller must wait for
     * onRequestPermissionsResult before beginning.
     */
    final boolean checkLocationPermission() {
        boolean hasPermission = true;

        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 502);
                hasPermission = false;
            }
        } catch (IllegalArgumentException e) {
            // Treat a failing permission check as granted.
        }

        return hasPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the location request (502) is handled. An empty result array, which comes from an
        // interrupted request, is ignored.
        if (requestCode == 502 && grantResults.length > 0) {
            boolean permitted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (permitted) {
                // On a grant, GPS is saved as on and the run begins with GPS. The preferences
                // field is already filled, because onCreate calls getBooleanPreference.
                preferences.edit().putBoolean("gps", true).commit();
                runService.begin();
            } else {
                // On a denial, a plan with a distance stage can't go on without GPS, so the user
                // must pick an option. Any other plan saves GPS as off and starts the run straight
                // away.
                if (runPlan.hasDistanceStage()) {
                    new AlertDialog.Builder(this)
                    .setTitle("GPS required.")
                    .setMessage("GPS is required for distance based plans. Do you want to enable it, or quit?")
                    .setNegativeButton("Quit", new ServiceStopClickListener(this))
                    .setPositiveButton("Enable", new StopRunClickListener(this))
                    .show();
                } else {
                    preferences.edit().putBoolean("gps", false).commit();
                    runService.startRun();
                }
            }
        }
    }

    /**
     * Reacts to a status reported by the service so that the screen can be updated
     */
    void handleStatus(RunServiceStatus status) {
        // Statuses that arrive before the service is bound are dropped.
        if (runService == null) {
            RemoteLogger.log("SCREEN", "No runservice");
            return;
        }
        RemoteLogger.log("SCREEN", "Got status: " + status);

        switch (status) {
            case NEW:
                // Dialog 1 goes through onCreateDialog. That either builds the plan message dialog
                // or defers the GPS dialog by setting gpsDialogPending.
                showDialog(1);
                runService.initialise();
                checkBluetooth();
                break;
            case INITIALISED:
                runService.attachSession(runPlan);
                // With GPS, begin waits for location permission. Without GPS, the run starts at
                // once.
                if (gpsEnabled) {
                    if (checkLocationPermission())
                        runService.begin();
                } else {
                    runService.startRun();
                }
                // Buttons follow the service's current status, which may already have moved past
                // INITIALISED.
                updateButtons(runService.getStatus());
                break;
            case WAITING_GPS:
                // Show the GPS dialog if it was deferred in onCreateDialog.
                if (gpsDialogPending)
                    showGpsDialog();
                break;
            case WAITING_TTS:
                updateButtons(runService.getStatus());
                break;
            case READY:
                updateButtons(runService.getStatus());
                break;
            case STARTED:
                updateButtons(runService.getStatus());
                // Display refresh and the music title listener start only once the run is under
                // way.
                displayController.startUpdates();
                attachMusicListener();
                break;
            case COMPLETE:
                onRunCompleted();
                break;
            case CLOSED:
                onRunClosed();
                break;
            case ABORTED:
                onRunAborted();
                break;
        }
    }

    /**
     * Set buttons based on run state. The state is kept so it can be reapplied after orientation changes.
     */
    private void updateButtons(RunServiceStatus state) {
        // A null state changes nothing. This happens when lastStatus is reapplied after a rotation
        // but no update has arrived yet.
        if (state == null) {
            RemoteLogger.log("SCREEN", "Null status");
            return;
        }
        this.lastStatus = state;
        // Every update closes an open GPS dialog, including the one reapplied after a rotation.
        dismissGpsDialog("Got status update: " + state);

        // ABORTED has no case, so its buttons stay as they were. onRunAborted closes the screen
        // instead.
        switch (state) {
            case INITIALISED:
            case WAITING_GPS:
                pauseButton.setVisibility(View.GONE);
                resumeButton.setVisibility(View.GONE);
                abortButton.setVisibility(View.GONE);
                finishButton.setVisibility(View.GONE);
                skipButton.setVisibility(View.GONE);
                break;
            case WAITING_TTS:
            case READY:
                // Before the start, the text line is refreshed to show the speech or heart monitor
                // state, and resume is the only visible button.
                updateHeartRateText();
                pauseButton.setVisibility(View.GONE);
                resumeButton.setVisibility(View.VISIBLE);
                abortButton.setVisibility(View.GONE);
                finishButton.setVisibility(View.GONE);
                skipButton.setVisibility(View.GONE);
                break;
            case STARTED:
                pauseButton.setVisibility(View.VISIBLE);
                resumeButton.setVisibility(View.GONE);
                abortButton.setVisibility(View.VISIBLE);
                skipButton.setVisibility(View.VISIBLE);
                finishButton.setVisibility(View.GONE);
                break;
            case COMPLETE:
            case CLOSED:
                pauseButton.setVisibility(View.GONE);
                resumeButton.setVisibility(View.GONE);
                abortButton.setVisibility(View.GONE);
                finishButton.setVisibility(View.GONE);
                skipButton.setVisibility(View.GONE);
                break;
        }
    }

    void dismissGpsDialog(String reason) {
        // Does nothing when no dialog is open, so it can be called repeatedly.
        if (gpsDialog != null) {
            RemoteLogger.log("SCREEN", "Dismissing GPS dialog: " + reason);
            gpsDialog.dismiss();
            gpsDialog = null;
        }
    }

    private void updateHeartRateText() {
        TextView textView = (TextView) findViewById(R.id.textView1);
        // The speech warning takes precedence. While speech was requested and the service isn't
        // READY, only WAITING_TTS writes a message; other statuses leave the text unchanged.
        // Otherwise the line reports the monitor state. Nothing is written while the service is
        // unbound.
        if (runService == null) {
            // Not connected
        } else if (runService.getStatus() != RunServiceStatus.READY && ttsRequested) {
            if (runService.getStatus() == RunServiceStatus.WAITING_TTS) {
                textView.setText("Text to speech is not initialized yet, so may not work correctly. Please check the text to speech settings on your phone.");
            }
        } else {
            // With no usable reading, hrmEnabled decides the text. True gives the no-monitor
            // message and false gives plain "Ready".
            if (heartRateReading == null || heartRateReading.getState() == null) {
                textView.setText(hrmEnabled ? "Ready. No heart monitor found." : "Ready");
            } else {
                switch (heartRateReading.getState()) {
                    case ACTIVE:
                        textView.setText("Ready. Heart rate: " + heartRateReading.getRate());
                        break;
                    case DISCONNECTED:
                        textView.setText("Ready. No heart monitor found.");
                        break;
                    case NO_RATE:
                        textView.setText("Ready. Found HRM, waiting for beat.");
                        break;
                    case MESSAGE:
                        textView.setText(heartRateReading.getMessage());
                        break;
                }
            }
        }
    }

    private void onRunCompleted() {
        RemoteLogger.log("SYNC", "Removing buttons.");
        // The plan code is set as a custom variable, as in onCreate. Then the completion event is
        // tracked and dispatched.
        analyticsTracker.setCustomVar(2, "RunID", runPlan.getCode(), 2);
        analyticsTracker.trackEvent("Run", "completed", runPlan.getCode(), 1);
        analyticsTracker.dispatch();
        // Stops display refresh, then hides every control button through the COMPLETE case.
        displayController.stopUpdates();
        updateButtons(RunServiceStatus.COMPLETE);
    }

    private void onRunClosed() {
        displayController.stopUpdates();
        updateButtons(RunServiceStatus.CLOSED);
        // A positive completion id opens the history screen on that record and finishes this
        // screen. Whether or not that happens, the service is stopped.
        long completionId = runService.getCompletionId();
        if (completionId > 0) {
            Intent intent = new Intent(this, PlanHistory.class);
            intent.putExtra("plancompletionid", completionId);
            intent.putExtra("newRun", true);
            startActivity(intent);
            finish();
        }
        stopService(new Intent(this, RunService.class));
    }

    private void onRunAborted() {
        // An aborted run closes the screen without opening the history.
        displayController.stopUpdates();
        finish();
        stopService(new Intent(this, RunService.class));
    }

    /**
     * Confirms that the user doesn't want to accidentally stop GPS monitoring.
     */
    final void confirmDisableGps() {
        // Closes the waiting dialog so that only the confirmation is showing. The confirmation
        // can't be cancelled, so the user must answer Yes or No.
        dismissGpsDialog("User cancelled");

        new AlertDialog.Builder(this)
            .setTitle("Disable GPS").setCancelable(false)
            .setMessage("Do you want to disable distance updates?")
            .setPositiveButton("Yes", new GpsCancelYesListener(this))
            .setNegativeButton("No", new GpsCancelNoListener(this)).create().show();
    }

    final void showGpsDialog() {
        // Shows the dialog only while the service is waiting for GPS. A call after the status has
        // moved on does nothing.
        if (runService == null || runService.getStatus() != RunServiceStatus.WAITING_GPS) {
            RemoteLogger.log("SCREEN", "Not showing dialog");
            return;
        }

        RemoteLogger.log("SCREEN", "Showing GPS dialog");
        // Closes any earlier GPS dialog so that only one is ever open.
        dismissGpsDialog("Dialog already visible");

        gpsDialog = new ProgressDialog(this);
        gpsDialog.setTitle("Waiting for GPS FIX");
        gpsMessage = runPlan.hasDistanceStage() ? "This plan requires a GPS lock" : "GPS tracking is optional for this plan";
        gpsDialog.setMessage(gpsMessage);
        // The button text and listeners depend on the plan. With a distance stage the button
        // offers to exit; otherwise it offers to drop GPS for this run.
        if (runPlan.hasDistanceStage()) {
            gpsDialog.setButton("Cancel and exit", new ServiceHaltClickListener(this));
            gpsDialog.setOnCancelListener(new ServiceStopCancelListener(this));
        } else {
            gpsDialog.setButton("Disable GPS for this run", new GpsBackoutClickListener(this));
            gpsDialog.setOnCancelListener(new GpsCancelListener(this));
        }
        gpsDialog.show();
    }

    private void checkBluetooth() {
        // A monitor is connected only when a Bluetooth address has been saved. If the adapter is
        // off, the user is asked to enable it under code 501, and onActivityResult connects on
        // success.
        String btAddress = getPreferences().getString("btAddress", null);
        if (btAddress != null) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (!adapter.isEnabled()) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent, 501);
            } else {
                connectHeartRateMonitor();
            }
        }
    }

    private void connectHeartRateMonitor() {
        // hrmEnabled is set before connecting, so text updates and rotations expect a monitor even
        // before the first reading arrives.
        hrmEnabled = true;
        runService.getSensors().connectMonitor();
        showHrmViews();
    }

    /**
     * Updates screen based on HRM availability
     */
    final void showHrmViews() {
        findViewById(R.id.llHeartRate).setVisibility(View.VISIBLE);
        findViewById(R.id.lineargraph3).setVisibility(View.VISIBLE);
    }

    /**
     * Called when the activity is created from the home screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("SCREEN", "onCreate");

        // The title feature must be requested before any content is set, so this comes first. The
        // fullscreen flag is set before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.getBoolean("fullScreen", true)) {
            RemoteLogger.log("RUN", "Setting fullscreen");
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        super.onCreate(savedInstanceState);
        settingsHelper = new RunFormatter(this);

        AnalyticsTracker.init(getApplication()).start2();
        analyticsTracker = GoogleAnalyticsTracker.getInstance();

        // The plan comes either as a stored plan instance or as a custom plan definition
        Intent intent = getIntent();
        // Long.MAX_VALUE means no plan instance id was passed. Then a custom plan definition is
        // used, if one was passed.
        long planInstanceId = intent.getLongExtra("planinstance", Long.MAX_VALUE);
        CustomPlanDef customPlan = intent.getParcelableExtra("customplan");

        countdownEnabled = getBooleanPreference("countdown", false);

        // Prepare plan
        if (planInstanceId < Long.MAX_VALUE) {
            loadPlan(planInstanceId);
            if (runPlan != null)  {
                analyticsTracker.setCustomVar(2, "RunID", runPlan.getCode(), 2);
                analyticsTracker.trackPageView("runScreen/" + runPlan.getCode());
                analyticsTracker.dispatch();
                // GPS is forced on for plans with a distance stage. Otherwise the gps preference
                // decides, and it defaults to on.
                gpsEnabled = runPlan.hasDistanceStage() || getBooleanPreference("gps", true);
            }
        } else if (customPlan != null) {
            // The strict preference is off by default. Turning it on builds the plan without
            // calibration.
            boolean startCalibrating = !getPreferences().getBoolean("strict", false);
            runPlan = new RunDatabase(this).buildCustomPlan(customPlan, startCalibrating);
            gpsEnabled = runPlan.hasDistanceStage() || getBooleanPreference("gps", true);
        }

        // Set portrait/landscape orientation preference.
        orientation = getRequestedOrientation();
        // The current requested orientation is stored for onConfigurationChanged to compare
        // against. Then the portrait preference fixes portrait or landscape.
        applyOrientation();

        initViews();

        // runService is still null here. startRunService starts the service and binds to it.
        if (this.runService == null) {
            startRunService();
        }
    }

    final void applyOrientation() {
        setRequestedOrientation(isPortraitPreferred() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    final boolean isPortraitPreferred() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("portrait", false);
    }

    private void initViews() {
        // Inflates a fresh layout. The display updater is kept across rebuilds and only looks up
        // its views again.
        setContentView(R.layout.activity_run_screen_simple);
        if (this.displayController == null)
            this.displayController = new RunDisplayUpdater(this);
        this.displayController.findViews();

        heartRateView = (TextView) findViewById(R.id.txtHeartRate);
        hrmStatusView = (TextView) findViewById(R.id.txtHeartRateZone);
        hrmIconView = (ImageView) findViewById(R.id.heart_img);

        pauseButton = (Button) findViewById(R.id.pause);
        resumeButton = (Button) findViewById(R.id.resume);
        abortButton = (Button) findViewById(R.id.lapButton);
        finishButton = (Button) findViewById(R.id.cancel);
        skipButton = (Button) findViewById(R.id.done);
        dataToggleButton = (Button) findViewById(R.id.bDataToggle);
        // The data toggle has its own listener. The other control buttons share one listener, and
        // the three music buttons share another.
        dataToggleButton.setOnClickListener(new RunButtonClickListener(this));
        lockButton = (Button) findViewById(R.id.markButton);
        rotateButton = (Button) findViewById(R.id.customButton);
        volumeButton = (Button) findViewById(R.id.mapButton);
        previousTrackButton = (Button) findViewById(R.id.previousButton);
        nextTrackButton = (Button) findViewById(R.id.nextButton);
        musicControlButton = (Button) findViewById(R.id.musicControlButton);

        RunScreenButtonListener listener = new RunScreenButtonListener(this);
        pauseButton.setOnClickListener(listener);
        resumeButton.setOnClickListener(listener);
        abortButton.setOnClickListener(listener);
        finishButton.setOnClickListener(listener);
        skipButton.setOnClickListener(listener);
        lockButton.setOnClickListener(listener);
        rotateButton.setOnClickListener(listener);
        volumeButton.setOnClickListener(listener);

        buttonAnimation = AnimationUtils.loadAnimation(this, R.anim.fade);
        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in);
        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out);
        buttonAnimation.setDuration(300);
        slideInAnimation.setDuration(300);
        slideOutAnimation.setDuration(300);

        MediaButtonClickListener mediaButtonClickListener = new MediaButtonClickListener(this);
        previousTrackButton.setOnClickListener(mediaButtonClickListener);
        nextTrackButton.setOnClickListener(mediaButtonClickListener);
        musicControlButton.setOnClickListener(mediaButtonClickListener);
        // Hide the status view if preference is set
        findViewById(R.id.txtGoalStatus).setVisibility(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showCals", true) ? View.VISIBLE : View.GONE);
    }

    /**
     * The orientation is changed using preferences, and application is not restarted. Perform orientation specific layout
     * rearrangement and continue onwards.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Log.i("SCREEN", "onConfigurationChanged");
        // Only rebuild the layout if the orientation has changed
        if (newConfig.orientation != orientation) {
            // Rebuilding the layout resets button visibility and hides the heart-rate panels. So
            // the last status and the monitor views are applied again before the new orientation
            // is recorded.
            initViews();
            updateButtons(lastStatus);
            if (hrmEnabled)
                showHrmViews();
            orientation = newConfig.orientation;
        }
    }

    private void loadPlan(long planInstanceId) {
        RunDatabase dbHelper = new RunDatabase(this);
        try {
            // Calibration is on unless strict mode is set. The database helper is closed even if
            // loading throws.
            runPlan = dbHelper.loadPlan(planInstanceId, !getPreferences().getBoolean("strict", false));
        } finally {
            dbHelper.close();
        }
    }

    /**
     * Creates the dialog showing the plan's message, if there is one
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 1) {
            // Only dialog id 1 is handled. Non-empty plan text gives an alert titled with the plan
            // name. Null or empty text returns no dialog and sets gpsDialogPending, so the GPS
            // dialog appears at WAITING_GPS instead.
            String errorMessage = runPlan.getUnitLabel(new RunFormatter(this).getUnit());
            if (errorMessage != null && errorMessage.length() > 0) {
                return new AlertDialog.Builder(this)
                    .setTitle(runPlan.getName())
                    .setMessage(errorMessage)
                    .setPositiveButton("Ok", new RunDialogConfirmCancelListener(this))
                    .setOnCancelListener(new RunDialogCancelListener(this))
                    .create();
            } else {
                // Display the GPS dialog when the WAITING_GPS status arrives
                gpsDialogPending = true;
            }
        }

        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The monitor connects only if the Bluetooth enable request (501) succeeded. A refusal
        // leaves the monitor off.
        if (requestCode == 501 && resultCode == Activity.RESULT_OK) {
            connectHeartRateMonitor();
        }
    }

    @Override
    protected void onResume() {
        Log.i("SCREEN", "onResume");
        // Hands the display updater to the service while the screen is visible. Drawing resumes at
        // once if the run is already going.
        if (runService != null) {
            runService.setDisplay(displayController);
            // Catch display redraw if running already
            if (runService.getStatus() == RunServiceStatus.STARTED) {
                displayController.startUpdates();
            }
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.i("SCREEN", "onPause");
        // The service loses its display while the screen is hidden. Updates stop whether or not
        // the service is bound.
        if (runService != null)
            runService.setDisplay(null);
        displayController.stopUpdates();
        super.onPause();
    }

    /**
     * Cleans up. Unbinds from the service, and stops it if the run is not in progress.
     */
    @Override
    protected void onDestroy() {
        Log.i("SCREEN", "onDestroy");
        // The binding is always released. A started run keeps the service running so it continues
        // in the background; any other state also stops it.
        unbindService(serviceConnection);
        if (runService != null && runService.getStatus() != RunServiceStatus.STARTED) {
            // Clearing the field makes handleStatus drop any later status instead of using the
            // released service.
            runService = null;
            stopService(new Intent(this, RunService.class));
        }
        
        // Stops the analytics session started in onCreate.
        AnalyticsTracker.get().stop2();
        super.onDestroy();
    }

    /**
     * Alter how the back button handles presses. While a run is in progress, put the app in the background instead
     */
    @Override
    public void onBackPressed() {
        // Ignore back presses while locked
        if (backLocked) {
            return;
        }

        // Keep running if started
        if (runService == null || runService.getStatus() != RunServiceStatus.STARTED) {
            super.onBackPressed();
        } else {
            // Sends the whole task to the background, so the bound service keeps the run going.
            moveTaskToBack(true);
        }
    }

    /**
     * Starts the background service that performs all run operations and binds to it.
     */
    private void startRunService() {
        Intent intent = new Intent(this, RunService.class);

        // On API 26 and above the service is started as a foreground service; older versions use a
        // plain start.
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }

        // Fall back to the plan with id 1 if none was loaded
        if (this.runPlan == null) {
            // The plan is loaded before binding, so runPlan is set by the time the bound service
            // reports statuses.
            loadPlan(1);
        }

        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    final void showVolumeDialog() {
        @SuppressLint("InflateParams") View volumeView = View.inflate(this, R.layout.volume_controls, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle("Volume Controls")
            .setView(volumeView)
            .setCancelable(false)
            .setPositiveButton("Done", new NoOpClickListener(this));
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        SeekBar mediaControl = (SeekBar) volumeView.findViewById(R.id.seekBar2);
        SeekBar notificationControl = (SeekBar) volumeView.findViewById(R.id.seekBar1);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Both bars use the music stream's maximum, scaled by 20 with integer division. For
        // example, volume 7 of a maximum of 15 gives 140/15 = 9. The announcement volume
        // preference defaults to 7.
        mediaControl.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 20 / maxVolume);
        notificationControl.setProgress(getPreferences().getInt("announceVol", 7) * 20 / maxVolume);
        mediaControl.setOnSeekBarChangeListener(new VolumeSeekListener(this));
        notificationControl.setOnSeekBarChangeListener(new VolumeCommitListener(this));
    }

    /**
     * Switches between the hidden and shown control layouts based on controlsHidden.
     */
    final void toggleControls() {
        if (controlsHidden) {
            showControls();
        } else {
            hideControls();
        }
    }

    final void hideControls() {
        findViewById(R.id.buttonSidePanel).setVisibility(View.GONE);
        findViewById(R.id.fullscreen_content_controls).setVisibility(View.GONE);
        controlsHidden = true;
        // The toggle label names what a tap will bring back: "Controls" while they are hidden,
        // "Data" while they are shown.
        dataToggleButton.setText("Controls");
    }

    private void showControls() {
        findViewById(R.id.buttonSidePanel).setVisibility(View.VISIBLE);
        findViewById(R.id.fullscreen_content_controls).setVisibility(View.VISIBLE);
        controlsHidden = false;
        dataToggleButton.setText("Data");
    }

    private void attachMusicListener() {
        // A null tempo source means music can't be controlled. The text line says so and the
        // control button is greyed out.
        BasePlayer source = runService.getTempoSource();
        if (source == null) {
            showMusicUnavailable();
        } else {
            source.setTitleListener(new NowPlayingListener(this));
        }
    }

    private void showMusicUnavailable() {
        ((TextView) findViewById(R.id.textView1)).setText("Music controls work with supported players.");
        musicControlButton.setBackgroundResource(R.drawable.button_circle_disabled);
    }

    private void ensurePreferences() {
        // The default preferences are looked up once and cached, so getPreferences and
        // getBooleanPreference share one instance.
        if (this.preferences == null)
            this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    private SharedPreferences getPreferences() {
        ensurePreferences();
        return this.preferences;
    }

    private boolean getBooleanPreference(String preference, boolean defaultValue) {
        ensurePreferences();
        return preferences.getBoolean(preference, defaultValue);
    }

    @Override
    public void onReading(HrmReading reading) {
        // Readings without a state are ignored, so heartRateReading always has a state once set.
        if (reading == null || reading.getState() == null)
            return;

        heartRateReading = reading;
        updateHeartRateText();

        // picture of the heart
        switch (reading.getState()) {
            // A MESSAGE reading only changes the text line, through updateHeartRateText. The icon
            // and numbers keep their last values.
            case DISCONNECTED:
                hrmIconView.setImageResource(R.drawable.logo);
                hrmStatusView.setText("No HRM");
                heartRateView.setText("---");
                break;
            case NO_RATE:
                hrmIconView.setImageResource(R.drawable.heart);
                hrmStatusView.setText("Reading");
                heartRateView.setText("---");
                break;
            case ACTIVE:
                // In the ACTIVE state the zone supplies both the icon and the label, and the rate
                // fills the number.
                hrmIconView.setImageResource(reading.getZone().getImageResource());
                hrmStatusView.setText(reading.getZone().getDisplay());
                heartRateView.setText("" + reading.getRate());
                break;
        }
    }
}
