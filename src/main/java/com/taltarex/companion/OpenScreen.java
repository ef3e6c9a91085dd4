/*
 * Runs the app's home screen: a tab host with a menu page and two activity-backed tabs, the
 * workout control buttons, and playlist and program pickers read from the media store and the
 * local database. onCreate migrates old preference keys, wires the views and starts a background
 * database upgrade task without waiting for it. showStartup does its one-time checks only while
 * the resumed flag is set. The check methods can set startupPending before opening another screen,
 * and onResume then runs showStartup again. Billing, location updates and the service binding are
 * each opened in one lifecycle callback and released in its partner: onResume/onPause for billing
 * and location, onStart/onStop for the service.
 */
package com.taltarex.companion;

import android.Manifest;
import android.app.ActionBar;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v4.app.ActivityCompat;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.melratia.sdk.MelraTiaService;
import com.taltarex.companion.billing.BillingService;
import com.taltarex.companion.newbilling.BillingHelper;
import com.taltarex.companion.server.AccountList;
import com.taltarex.companion.sync.SyncHelper;
import com.taltarex.util.DialogTracker;
import com.taltarex.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OpenScreen extends ActivityGroup {
	/** The app's store key (base64): purchase data counts only when signed for it. */
	public static final String STORE_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAi3jmzRlSCeSPqsoF6i+KwGSM3QoaQJH1BrN2CEGX35tkR8WaOxtslA9nhnrBVqGrCF8LU/eXPronKD4S4j2qTjgxvqHPjFD+8HFqvxRi0rUsF1Lg6aJ/Ao/R57DX9mfJz4a1oPoohWYlfWCdpIOmu7EgOoYmxMBSBSSInYJ+ol4paK7mamHABXyQha70evXTsksjZ82LeuBie2SQ+v/87E1/YX8FnDVQfpxfQ9W0/yFEOyvznpI1Cjzs+QeCiBZcO/PyTDCbj74JTfd5u/IXHC3FrrMgFwo/nKCRQR0yJUxaNoFe1iujH0LgzxCHl9T1mpLssck4d/ErvrqCzsSYvQIDAQAB";
	/**
	 * Created during field initialisation, so each new activity instance gets its own task;
	 * onCreate executes it exactly once.
	 */
	AsyncTask<Integer, Integer, Integer> dbTask = new DatabaseUpgradeTask(this);
	GoogleAnalyticsTracker analytics;
	RunService runService;
	BillingHelper billing;
	private EntrySpinnerAdapter playlistAdapter;
	Spinner playlistSpinner;
	Button startButton, lapButton, stopButton, pauseButton, resetButton, saveButton, helpButton, settingsButton;
	ImageView leftImage, rightImage;

	private MenuItem optionsItem;
	private MenuItem deviceIdItem;

	SharedPreferences prefs;
	Spinner programSpinner;
	private MainMenuClickListener buttonListener;
	private MyFlipper flipper;
	private FlipperController flipperController;
	private SharedPreferences cachedPrefs;
	/**
	 * Receives every onActivityResult whose request code is neither 555 nor 556.
	 */
	private final Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
	private final AsyncFacebookRunner facebookRunner = new AsyncFacebookRunner(facebook);
	/**
	 * loadPlaylists reads these columns by position: index 0 is the row id and index 1 the display
	 * name.
	 */
	private static String[] playlistColumns = new String[]{MediaStore.Audio.Playlists._ID,MediaStore.Audio.Playlists.NAME};
	private static String[] albumColumns = new String[]{MediaStore.Audio.Albums._ID,MediaStore.Audio.Albums.ALBUM};

	/**
	 * Filled by loadPlaylists in this order: the fixed no-music entry, external players, then
	 * playlists, then albums.
	 */
	private ScreenKey[] playlistItems;

	private LocationManager locationManager;

	/**
	 * Long.MAX_VALUE marks an unset "program" preference. The field stays 0 until
	 * initProgramSpinner first runs, and openChooser passes whatever value it holds.
	 */
	private long programId;
	/**
	 * Set in onCreate and onResume and cleared in onPause and onStop. showStartup does nothing
	 * while it is false.
	 */
	private boolean resumed = false;
	/**
	 * Registered for GPS updates in onResume and removed in onPause, so the same instance must be
	 * used for both calls.
	 */
	private final NoOpLocationListener gpsListener = new NoOpLocationListener();
	/**
	 * Kept only in memory, so the PRO update prompt appears at most once per activity instance.
	 */
	private boolean proUpdateShown;
	private TabHost tabHost;

	final void openChooser(){
		Intent intent = new Intent(this, PlanChooserScreen.class);
		Logger.log("PROG", "Opening chooser with id: " + programId);
		intent.putExtra("program", programId);
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TaltaRex)getApplication()).setScreenListener(this);
		// This must run before initPreferences, which calls syncHelper.migratePrivacySettings().
		syncHelper = new SyncHelper(this);
		initPreferences();
		// Set here as well as in onResume, so a showStartup call made between onCreate and the
		// first onResume is not skipped.
		resumed = true;
		initAnalytics();
		setTitle("");
		setContentView(R.layout.openscreen);
		tabHost = (TabHost) findViewById(R.id.tabhost);
		// The plain setup() finds the tab widgets. The second setup with the local activity
		// manager is what lets the STATS and SETTINGS tabs start their activities from intents.
		tabHost.setup();

		TabHost.TabSpec firstTabSpec = tabHost.newTabSpec("MENU");
		firstTabSpec.setContent(R.id.innerMenu);
		firstTabSpec.setIndicator("MENU");

		TabHost.TabSpec historyTabSpec = tabHost.newTabSpec("STATS");
		historyTabSpec.setIndicator("STATS");
		Intent historyIntent = new Intent(this, History.class);
		historyTabSpec.setContent(historyIntent);
		
		TabHost.TabSpec configTabSpec = tabHost.newTabSpec("SETTINGS");
		configTabSpec.setIndicator("SETTINGS");
		Intent configIntent = new Intent(this, ConfigActivity.class);
		configTabSpec.setContent(configIntent);
		
		tabHost.setup(getLocalActivityManager());
		tabHost.addTab(firstTabSpec);
		tabHost.addTab(historyTabSpec);
		tabHost.addTab(configTabSpec);

		View menuView = findViewById(R.id.menuButton);
		// Not every layout has this view, hence the null check.
		if(menuView != null){
			menuView.setOnClickListener(new MenuClickListener(this));
		}
		
		configureActionBar();

		// One listener instance serves all eight buttons and both images.
		buttonListener = new MainMenuClickListener(this);
		startButton = (Button)findViewById(R.id.startButton);
		startButton.setOnClickListener(buttonListener);
		
		stopButton = (Button)findViewById(R.id.stopButton);
		stopButton.setOnClickListener(buttonListener);
		
		lapButton = (Button)findViewById(R.id.lapButton);
		lapButton.setOnClickListener(buttonListener);

		pauseButton = (Button)findViewById(R.id.pauseButton);
		pauseButton.setOnClickListener(buttonListener);
		
		resetButton = (Button)findViewById(R.id.resetButton);
		resetButton.setOnClickListener(buttonListener);
		
		saveButton = (Button)findViewById(R.id.saveButton);
		saveButton.setOnClickListener(buttonListener);
		
		helpButton = (Button)findViewById(R.id.helpButton);
		helpButton.setOnClickListener(buttonListener);
		
		settingsButton = (Button)findViewById(R.id.settingsButton);
		settingsButton.setOnClickListener(buttonListener);
		
		leftImage = (ImageView)findViewById(R.id.imageLeft);
		rightImage = (ImageView)findViewById(R.id.imageRight);
		leftImage.setOnClickListener(buttonListener);
		rightImage.setOnClickListener(buttonListener);
		
		flipper = (MyFlipper)findViewById(R.id.myFlipper);
		// initPreferences used its own local instance. This field is the one read later by
		// showStartup, the playlist and program code, and onPause.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Kept for later use.
		dataUri = getIntent().getData();
		active = true;
		Logger.log("DB", "Execting DB task");
		// The upgrade runs off the UI thread, and onCreate returns without waiting for it.
		dbTask.execute(0);
		// Keeps the first onResume from calling setupBilling. Billing is only rebuilt in onResume
		// after onPause has disposed of it.
		paused = false;
	}

	private void configureActionBar() {
		// The condition means API 11 or higher, where getActionBar is available.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
			ActionBar actionBar = getActionBar();
			actionBar.setLogo(R.drawable.icon);
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_blur));
		}
	}

	private void initAnalytics() {
		analytics = GoogleAnalyticsTracker.getInstance();
		// Paired with stop2 in onDestroy.
		AnalyticsTracker.init(getApplication()).start2();
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			Logger.log("RUN", "Version: " + version);
			analytics.setCustomVar(2, "Version", version, 1);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		analytics.trackPageView("openScreen");
		analytics.dispatch();
	}

	/** Fills in settings that replace older preference keys. */
	private void initPreferences() {
		// Each new key is written only when absent, so values the user later changes are never
		// overwritten. For example, old openEnd=true gives openMode "RUN", noStat=true gives
		// intervalStat false, and treadmill=true gives gps false.
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = p.edit();
		if (!p.contains("openMode")){
			String mode = p.getBoolean("openEnd", false) ? "RUN" : "NORMAL";
			e.putString("openMode", mode);
		}
		if(!p.contains("intervalStat")){
			e.putBoolean("intervalStat", !p.getBoolean("noStat", false));
		}
		if(!p.contains("gps")){
			if(p.getBoolean("treadmill", false)){
				e.putBoolean("gps", false);
			} else {
				e.putBoolean("gps", true);
			}
		}
		// Commits even when nothing was added. The privacy migration below needs syncHelper, which
		// onCreate creates before calling this method.
		e.commit();
		syncHelper.migratePrivacySettings();
	}

	/**
	 * True from onCreate until onDestroy. showUpdateDialog shows nothing once it is false.
	 */
	boolean active = false;

	ProgressDialog progressDialog;
	/**
	 * Positive button of dialog 2, which asks the user to enable GPS.
	 */
	DialogInterface.OnClickListener settingsClickListener = new LocationSettingsListener(this);
	Uri dataUri;
	SyncHelper syncHelper;
	
	/**
	 * Any exception from dismiss is swallowed, and the field is cleared either way, so repeated
	 * calls are harmless.
	 */
	final void dismissProgress() {
		if(progressDialog != null){
			try{
				progressDialog.dismiss();
			} catch (Exception e){

			}
			progressDialog = null;
		}
	}

	final void showStartup(){
		Logger.log("STARTUP", "Show startup");
		if(resumed){
			Logger.log("STARTUP", "Show live");
			// The voice-data check runs only below API 15. Its result comes back as request 555 in
			// onActivityResult, and a missing handler activity is ignored.
			if (Build.VERSION.SDK_INT < 15) {
				try {
					Logger.log("STARTUP", "Show TTS");
					Intent checkTTSIntent = new Intent();
					checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
					startActivityForResult(checkTTSIntent, 555);
				} catch (ActivityNotFoundException anfe) {
				}
			}

			checkAmEligibility();
			
			checkDroidWarning();

			// Replaced on every showStartup run. onResume resumes it and onDestroy releases it.
			flipperController = new FlipperController(flipper, new Handler(), this);

			// Check for a new version at most once a day
			long lastChecked = prefs.getLong("lastCheck", 0);
			long currentTime = System.currentTimeMillis();
			if ((lastChecked + 1000*60*60*24) < currentTime){
				VersionCheckTask task = new VersionCheckTask(this);
				task.startCheck();
				prefs.edit().putLong("lastCheck", System.currentTimeMillis()).commit();
			}
		}
	}

	final void startMintService(){
		// Starts the service with the "env" extra set to "api".
		Intent intent = new Intent(this, MelraTiaService.class);
		intent.putExtra("env", "api");
		startService(intent);
	}


	/**
	 * Synchronized with the block in onPause that disposes of billing, so creation and disposal
	 * cannot interleave. A NullPointerException during construction or setup is swallowed, and
	 * startup carries on.
	 */
	synchronized final void setupBilling(){
		try{
			Logger.log("BILLING", "Setting up billing");
			billing = new BillingHelper(this, STORE_KEY);
			billing.startSetup(new BillingSetupListener(this));
		} catch (NullPointerException e){

		}
	}
	
	final void restorePurchases(){
		// getPreferences is this activity's private file, separate from the default preferences in
		// the prefs field that this local variable shadows.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		boolean initialized = prefs.getBoolean("db_initialized", false);
		boolean hasPendingPurchase = new RunDatabase(this).hasPendingPurchase();
		// Runs on the first pass or while a purchase is pending. db_initialized is set even when
		// billing is unsupported, so later passes happen only for pending purchases.
		if(!initialized || hasPendingPurchase){
			BillingService service = new BillingService();
			service.attachContext(this);
			if(service.checkBillingSupported()){
				service.restoreTransactions();
				Toast.makeText(this, "Restoring purchases", Toast.LENGTH_LONG).show();
			}
			prefs.edit().putBoolean("db_initialized", true).commit();
		}
	}

	protected void checkAmEligibility() {
		// A missing key reads as "NA", which marks the first time through.
		String amEligible = prefs.getString("amEligible", "NA");
		Logger.log("AM", "amEligible " + amEligible);
		// Only the unset value "NA" takes this branch. The "Offered" and "Control" values
		// written below skip it on later starts.
		boolean firstTime = amEligible.equals("NA");
		String country = Locale.getDefault().getCountry();
		Logger.log("AM", "country " + country);
		boolean isUS = country.equalsIgnoreCase("US");
		if(firstTime){
			Logger.log("AM", "Is first time");
			// Recorded before acting, so the offer or the control event happens only once per
			// install.
			prefs.edit().putString("amEligible", isUS ? "Offered" : "Control").commit();

			if (isUS){
				Logger.log("AM", "Is eligible");
				// US locales see the promo image. All other locales instead log an "NA" answer to
				// analytics and the dialog tracker.
				setPromoVisibility(View.VISIBLE); 
			} else {
				Logger.log("AM", "Not eligible");
				analytics.trackEvent("Mint", "answered", "NA", 1);
				DialogTracker.track(this, "answered-signup-dialog", new String[][] {{"answer", "NA"}});
				analytics.dispatch();
			}
		}
	}

	/**
	 * The promo is the left image. It is hidden again when request 556 returns RESULT_OK.
	 */
	private void setPromoVisibility(int visibility) {
		findViewById(R.id.imageLeft).setVisibility(visibility);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both items are kept in fields so onOptionsItemSelected can match them by identity.
		optionsItem = menu.add("Options");
		deviceIdItem= menu.add("Get Device ID");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item == optionsItem){
			Intent intent = new Intent(this, ConfigActivity.class);
			startActivity(intent);
		} else if(item == deviceIdItem){
			new AlertDialog.Builder(OpenScreen.this)
			.setTitle("Device ID")
			.setMessage(LicenseUtils.getDeviceId(this))
			.setPositiveButton("OK",new OpenScreenDialogListener(this))
			.create().show();
		}
		// Returns true for every item, including ones that matched neither branch.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
		// 555: text-to-speech data check, 556: promo screen
		if(requestCode == 555){
			if (Build.VERSION.SDK_INT < 15 && resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				showDialog(3);
			}
		} else if(requestCode == 556){
			if(resultCode == RESULT_OK){
				setPromoVisibility(View.GONE);
			}
		} else {
			facebook.authorizeCallback(requestCode, resultCode, data);
		}
	}

	final void showCalorieDialog() {
        // The kg and lb fields each drive the other through reciprocal factors, 2.2046 and
        // 0.453597, whose product is about 1.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);		
        View view = View.inflate(this, R.layout.calories, null);
        builder.setView(view).setTitle("Calorie Counter");
        final Dialog dialog = builder.create();
        final TextView kgField = (TextView)view.findViewById(R.id.editTextWeight);
        final TextView lbField = (TextView)view.findViewById(R.id.editTextWeightLb);
        kgField.addTextChangedListener(new com.taltarex.companion.hrm.ScaleTextWatcher(lbField, 2.2046f));
        lbField.addTextChangedListener(new com.taltarex.companion.hrm.ScaleTextWatcher(kgField, 0.453597f));
        Button saveButton = (Button)view.findViewById(R.id.buttonSaveWeight);
        // The save listener receives only the kilogram field and the dialog.
        saveButton.setOnClickListener(new WeightSaveListener(this, kgField, dialog));
        dialog.show();
	}

	private void checkDroidWarning() {
		// A one-time warning for a single device model. The flag is committed right after the
		// dialog is shown.
		boolean shown = prefs.getBoolean("droidmsg", false);
		if(!shown && Build.MODEL.equalsIgnoreCase("DROIDX")){
			showDialog(4);
			prefs.edit().putBoolean("droidmsg", true).commit();
		}
	}

	/**
	 * "op=upload" starts a backup upload with the "case" parameter. Otherwise both "prodid" and
	 * "auth" must be present and pass the license check before the purchase is recorded as
	 * AVAILABLE with source "Link". A missing parameter and a failed check give the same
	 * invalid-link toast.
	 */
	final void handleLink(Uri uri){
		String op = uri.getQueryParameter("op");
		if(op != null && op.equals("upload")){
			BackupUploader.startUpload(this, uri.getQueryParameter("case"));
		} else {
			String prodId = uri.getQueryParameter("prodid");
			String auth = uri.getQueryParameter("auth");
			if(prodId != null && auth != null){
				if(LicenseUtils.isLicensed(prodId, this, auth)){
					new RunDatabase(this).updatePurchase(prodId, PlanPurchaseState.AVAILABLE, 3, "Link");
					Toast.makeText(this, "Upgrade successful.", Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, "The authorisation link is invalid.", Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, "The authorisation link is invalid.", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * playlistSpinner must be assigned before initPlaylists, which returns early while it is null.
	 * onResume uses the same null checks, so neither spinner is filled until this method has run
	 * once.
	 */
	final void initSpinners(){
		playlistSpinner = (Spinner) findViewById(R.id.spinner1);
		initPlaylists();
		initProgramSpinner();
	}

	private void initProgramSpinner() {
		// If the preference is unset, setDefaultProgram stores a default and the value is read
		// back.
		programId = prefs.getLong("program", Long.MAX_VALUE);
		programSpinner = (Spinner)findViewById(R.id.spinner2);
		Logger.log("PROG", "Init prog id: " + programId);
		if(programId == Long.MAX_VALUE){
			setDefaultProgram();
			programId = prefs.getLong("program", Long.MAX_VALUE);
			Logger.log("PROG", "Re-Init prog id: " + programId);
		}
		RunDatabase helper = new RunDatabase(this);
		LockedDatabase db = helper.openWritableSession();
		try {
			// The adapter is replaced only when the row exists. Otherwise the spinner keeps its
			// previous adapter. At most one item, the current program's name, is shown.
			Cursor cursor = db.rawQuery("SELECT name, id as _id FROM Program where id = ?", new String[]{programId + ""});
			if(cursor.moveToFirst()){
				ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
				programSpinner.setAdapter(adapter);
				adapter.add(cursor.getString(0));
				Logger.log("PROG", "Adding item to spinner " + cursor.getString(0));
			}
			cursor.close();
		} finally {
			db.close();
			helper.close();
		}
		// Set on every call.
		programSpinner.setOnTouchListener(new PurchaseTouchListener(this));
	}

	private void setDefaultProgram() {
		Logger.log("PROG", "Setting default prog ID");
		long defaultId = 0;
		RunDatabase helper = new RunDatabase(this);
		LockedDatabase db = helper.openWritableSession();
		try {
			// Reads the first row whose code matches and writes its id to the same default
			// preferences the prefs field uses.
			Cursor cursor = db.rawQuery("SELECT id FROM Program WHERE code = ?", new String[]{"C25K"});
			cursor.moveToFirst();
			defaultId = cursor.getLong(0);
			cursor.close();
			Logger.log("PROG", "Setting default prog ID: " + defaultId);
			PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("program", defaultId).commit();
		} finally {
			db.close();
			helper.close();
		}
	}

	private void initPlaylists(){
		if(playlistSpinner == null){
			return;
		}
		playlistItems = loadPlaylists();
		// Builds a fallback key from the older numeric "playlist" preference, used only when
		// "playlistString" is absent. For example, an unset value gives
		// "none:9223372036854775807", and id 12 gives "play:12".
		long lastPlaylist = prefs.getLong("playlist", Long.MAX_VALUE);
		String lastPlaylistString = "play";
		if(lastPlaylist == Long.MAX_VALUE){
			lastPlaylistString = "none";
		}

		String playlistString2 = prefs.getString("playlistString", lastPlaylistString + ":" + lastPlaylist);
		if(playlistItems != null){
			playlistAdapter = new EntrySpinnerAdapter(this, playlistItems);
			playlistSpinner.setAdapter(playlistAdapter);
			selectPlaylist(playlistString2, playlistSpinner);
			playlistSpinner.invalidate();
			boolean shown = prefs.getBoolean("playlistWarning", true);
			// The flag defaults to true and is cleared before the dialog opens, so the warning
			// shows at most once. A count below 2 means only the fixed no-music entry was found.
			// Anything thrown while showing the dialog is ignored.
			if(shown && playlistAdapter.getCount() < 2 ){
				prefs.edit().putBoolean("playlistWarning", false).commit();
				try{
					showDialog(1);
				} catch (Throwable e){}
			}
			
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
	}

	/**
	 * Expects a ':' in the string. A "none" prefix keeps the default selection, index 0. Any other
	 * prefix triggers a linear search for an entry whose full key matches, and the search stops at
	 * the first match.
	 */
	private void selectPlaylist(String playlistString, Spinner spinner) {
		Logger.log("RUN", "Looking for: " + playlistString);
		if(!playlistString.substring(0, playlistString.indexOf(':')).equals("none")){
			for(int j = 0; j < spinner.getCount(); j++){
				Logger.log("RUN", "In : " + playlistAdapter.getEntry(j).toKey());
				if(playlistAdapter.getEntry(j).toKey().equals(playlistString)){
					Logger.log("RUN", "Found : " + playlistAdapter.getEntry(j).toKey());
					spinner.setSelection(j);
					spinner.setSelection(j, true);
					break;
				}
			}
		} else {
			Logger.log("RUN", "Found : none");
		}
	}

	/**
	 * The same instance is bound in onStart and unbound in onStop.
	 */
	private final ServiceConnection serviceConnection = new OpenScreenServiceConnection(this);
	@Override
	protected void onStart() {
		super.onStart();
		((TaltaRex)getApplication()).clearUpgrades();
		
		bindService(new Intent(this, RunService.class), this.serviceConnection, BIND_AUTO_CREATE);
		// Dialog 2 opens only when the GPS provider is off and the "gps" preference, default true,
		// is on. Installs migrated with treadmill=true are never prompted.
		if(!((LocationManager)getSystemService(LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER) && getPrefBoolean("gps", true)){
			showDialog(2);
		}
	}

	/**
	 * Reads through cachedPrefs, creating it on first use.
	 */
	final boolean getPrefBoolean(String key, boolean defValue){
		ensurePrefs();
		return cachedPrefs.getBoolean(key, defValue);
	}

	@Override
	protected void onResume() {
		resumed = true;
		super.onResume();
		
		// onPause disposes of billing, so it is rebuilt only after a pause, never on the first
		// resume.
		if(paused){
			setupBilling();
		}
		startLocationUpdates();
		initPlaylists();
		if(programSpinner != null){
			initProgramSpinner();
		}
		if(flipperController != null){
			flipperController.resume();
		}

		// The check methods set this flag before opening another screen. Clearing it before
		// calling showStartup makes the follow-up run once per return.
		if(startupPending) {
			startupPending = false;
			showStartup();
		}
	}
	
	
	private void startLocationUpdates(){
		try{
			locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
			// Zero minimum time and distance request updates as often as the provider sends them.
			// An IllegalArgumentException, for example when there is no GPS provider, is ignored.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
		} catch (IllegalArgumentException e){
		}
		
	}

	boolean paused = false;

	@Override
	protected void onPause() {
		resumed = false;
		paused = true;
		// Same lock as setupBilling. The field is cleared even if dispose throws.
		synchronized(this){
			if(billing != null){
				try {
					billing.dispose();
				} catch (Exception e){}
				billing = null;
			}
		}
		
		if(locationManager != null){
			locationManager.removeUpdates(gpsListener);
		}
		if(playlistSpinner != null){
			SharedPreferences.Editor editor = prefs.edit();
			// Writes both the old numeric key and the newer string key. An empty spinner stores
			// Long.MAX_VALUE, the unset marker that initPlaylists checks for.
			editor.putLong("playlist", playlistSpinner.getCount() > 0 ? playlistSpinner.getSelectedItemId():Long.MAX_VALUE);
			Logger.log("RUN", "Saving : " + ((ScreenKey)playlistSpinner.getSelectedItem()).toKey());
			editor.putString("playlistString", ((ScreenKey)playlistSpinner.getSelectedItem()).toKey());
			editor.commit();
		}
		super.onPause();
		
		// Any open progress dialog is dismissed after super.onPause.
		dismissProgress();
	}

	@Override
	protected void onStop() {
		resumed = false;
		// Balances the bindService call in onStart.
		unbindService(this.serviceConnection);
		super.onStop();
		
	}

	@Override
	protected void onDestroy() {
		((TaltaRex)getApplicationContext()).setScreenListener(null);
		active = false;
		// Balances the start2 call made in initAnalytics.
		AnalyticsTracker.get().stop2();
		if(flipperController != null){
			flipperController.release();
		}
		super.onDestroy();
		
	}

	
	private ScreenKey[] loadPlaylists() {
		ContentResolver resolver = getContentResolver();
		List<ScreenKey> data = new ArrayList<ScreenKey>();
		
		// Fixed first entry. Its "none" type lets the screen run with no music or with an external
		// player.
		data.add(new ScreenKey(this, "", "<External player / No music>", "none"));

		Intent musicButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
		PackageManager packageManager = getPackageManager();
		// Every ACTION_MEDIA_BUTTON receiver becomes an external-player entry keyed
		// "package|class". The app's own packages, the listed package prefixes and one specific
		// receiver class are skipped.
		List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(musicButtonIntent,0);
		for (ResolveInfo resolveInfo : receivers){
			String packageName = resolveInfo.activityInfo.packageName;
			String key = packageName + "|" + resolveInfo.activityInfo.name;
			if (!packageName.startsWith("com.taltarex")){
				if(packageName.startsWith("com.google.android.apps.magazines")){
					continue;
				}
				if(packageName.startsWith("com.netflix.mediaclient")){
					continue;
				}
				if(packageName.startsWith("com.endomondo.android")){
					continue;
				}
				if(packageName.startsWith("com.google.android.apps.listen")){
					continue;
				}
				if(key.contains("|com.doubleTwist.androidPlayer.MediaButtonSettingReceiver")){
					continue;
				}
				Log.i("PLAY", key);
				CharSequence label = resolveInfo.loadLabel(packageManager);
				// One package gets a fixed label in place of its loaded label.
				if(packageName.startsWith("com.rdio.android.ui")){
					label = "RDIO";
				}
				data.add(new ScreenKey(this, key, "External player: " + label, "ext"));
			}
		}
		// User playlists are sorted by name. A null cursor, meaning the provider is unavailable,
		// adds nothing.
		Cursor udCursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistColumns, null, null, MediaStore.Audio.Playlists.NAME);
		if(udCursor != null){
			if(udCursor.moveToFirst()){
				do {
					data.add(new ScreenKey(this, udCursor.getLong(0) + "", udCursor.getString(1), "play"));
				}
				while (udCursor.moveToNext());
			}
			udCursor.close();
		}

		// An empty selection with no arguments applies no filter, so every album is listed, sorted
		// by title.
		Cursor ddCursor = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumColumns, "", new String[]{}, MediaStore.Audio.Albums.ALBUM);
		if(ddCursor != null){
			if(ddCursor.moveToFirst()){
				do {
					data.add(new ScreenKey(this, ddCursor.getLong(0) + "", ddCursor.getString(1), "album"));
				}
				while (ddCursor.moveToNext());
			}
			ddCursor.close();
		}
		
		return data.toArray(new ScreenKey[data.size()]);
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 1 comes from initPlaylists, 2 from onStart, 3 from onActivityResult and 4 from
		// checkDroidWarning. Any other id returns null.
		switch (id) {
		case 1:
			return new AlertDialog.Builder(this)
			.setTitle("No playlists")
			.setMessage("Either you haven't defined any playlists in the Android Music Player, or your operator or phone maker has removed the Music player and replaced it with one of their own. " +
			"Either use an external player, or create a playlist")
			.setPositiveButton("OK",new OpenScreenNoopListener(this))
			.create();
		case 2:
			return new AlertDialog.Builder(this)
			.setTitle("Change settings")
			.setMessage("You must enable 'Use GPS Satellites networks' for this app to function correctly.")
			.setPositiveButton("Go to settings",settingsClickListener)
			.setNegativeButton("Cancel",new OpenScreenCancelListener(this))
			.create();
		case 3:
			return new AlertDialog.Builder(this)
			.setTitle("Download voice data")
			.setMessage("This app uses Text-to-speech. You need to download voice data for your language.")
			.setPositiveButton("Ok",new TtsInstallClickListener(this))
			.create();
		case 4:
			return new AlertDialog.Builder(this)
			.setTitle("Motorola Droid X")
			.setMessage("Some users with Droid X phones have experiences problems with their phone rebooting during workouts.\n\n" +
					"After investigation we have determined that this is caused by the drivers shipped with the phone, and not TaltaRex. Unfortunately there is nothing we can do but hope " +
					"Motorola will release a fix.\n\n" +
					"PLEASE, don't leave negative feedback, as this is entirely out of our control. For more details, please see the FAQ.")
					.setPositiveButton("Ok", new OpenScreenCloseListener(this))
					.setNeutralButton("FAQ", new DroidFaqListener(this))
					.create();
		default:
			return null;
		}
	}
	
	/**
	 * Lazy initialisation under the activity lock, so concurrent callers get the same instance.
	 */
	private void ensurePrefs(){
		synchronized(this){
			if(cachedPrefs == null){
				cachedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			}
		}
	}
	
	public SharedPreferences getPrefs(){
		ensurePrefs();
		return cachedPrefs;
	}
	
	final void contactSupport(){
		sendEmail("help@support.example", "TaltaRex support");
	}
	
	
	/**
	 * The body carries the device ID, app version and build fields. The "Carrier" line holds
	 * Build.BOARD. ACTION_SENDTO with a mailto URI addresses the message to the given recipient.
	 */
	private void sendEmail(String to, String subject){

		StringBuilder builder = new StringBuilder();
		builder.append("Please enter a description of your problem. (Requests missing this are automatically deleted.)\n\n\n");
		builder.append("Device ID: ");
		builder.append(LicenseUtils.getDeviceId(this));
		builder.append("\n(this is needed for purchase enquiries, in-case we need to generate a new authorisation)\n\n");
		// Starts analytics again, as initAnalytics does.
		AnalyticsTracker.init(getApplication()).start2();
		try {
			builder.append("TaltaRex Version: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		builder.append("\nMake: " + android.os.Build.MANUFACTURER).append("\nModel: " + android.os.Build.MODEL).append("\nCarrier: " + android.os.Build.BOARD).append("\nProduct: " + android.os.Build.PRODUCT).append("\nAndroid Version: " + android.os.Build.VERSION.RELEASE);
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, builder.toString());
		startActivity(intent);

	}
	
	
	/**
	 * Set by checkSignIn, checkGpsPermission and checkPowerSave, and consumed by onResume.
	 */
	boolean startupPending = false;

	/**
	 * Each check returns true to go on with startup. When it opens something it returns false and
	 * leaves startupPending set, so onResume finishes startup on return.
	 */
	final boolean checkSignIn(){
		// Passes when an account exists or the offer was already made. The offered flag is
		// committed before the account screen opens, so the offer appears at most once.
		if(syncHelper.getCurrentAccount() != null || prefs.getBoolean("signInOffered", false)){
			return true;
		}
		prefs.edit().putBoolean("signInOffered", true).commit();
		startupPending = true;
		startActivity(new Intent(this, AccountList.class));
		return false;
	}

	final boolean checkGpsPermission(){
		// Passes when the "gps" preference is off or either location permission is already
		// granted. Only fine location is requested, with code 557.
		if(!getPrefBoolean("gps", true)
				|| ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
			return true;
		}
		startupPending = true;
		ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 557);
		return false;
	}

	final boolean checkPowerSave(){
		// Passes below API 23, once the user has been asked, or when the app is already exempt.
		// The asked flag is stored before launching, and a missing settings screen returns true
		// without leaving startup pending.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || prefs.getBoolean("powerSaveAsked", false)
				|| ((PowerManager)getSystemService(POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName())){
			return true;
		}
		prefs.edit().putBoolean("powerSaveAsked", true).commit();
		try {
			startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
		} catch (ActivityNotFoundException e) {
			return true;
		}
		startupPending = true;
		return false;
	}
	
	/**
	 * Shown only while active. Each message becomes one " - " line; for example, {"Faster sync"}
	 * adds " - Faster sync\n" after the header line.
	 */
	public void showUpdateDialog(String[] messages){
		if(active){
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			StringBuilder builder = new StringBuilder();
			builder.append("A new version is available with the following updates:\n");
			for(String s : messages){
				builder.append(" - ").append(s).append("\n");
			}
			dialogBuilder.setTitle("New version").setMessage(builder).setPositiveButton("Update", new UpdateListener(this)).setNegativeButton("Not now", new OpenScreenPromptListener(this)).create().show();
		}
	}

	public void showProUpdateDialog() {
		// The flag is set after the dialog is shown, and it is never reset.
		if(!proUpdateShown){
			new AlertDialog.Builder(this).setTitle("PRO App Update").setMessage("Your PRO upgrade needs to be updated for it to continue working. You can do this for free, from Google Play.").setPositiveButton("OK", new ProUpdateListener(this)).create().show();
			proUpdateShown = true;
		}
		
	}
	
	
}
