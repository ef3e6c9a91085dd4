/*
 * Shows one finished run, loaded from RunDatabase by the id in the launching intent, as a summary
 * line, two tables of statistics, a graph and an editable notes row, and offers sharing, privacy,
 * distance correction, upload and map actions from the options menu. onCreate loads the plan,
 * fills fastestPace and longestDistance through computeIntervals, then builds the tables with
 * refreshStats. Syncing goes through triggerSync, which first registers a LoginResultReceiver;
 * that receiver leads back to onPlanReloaded, which reloads the plan and rebuilds the tables.
 * Edited notes are saved in onPause, which also starts a sync, and the paused flag makes that sync
 * skip the Facebook login prompt. A rating dialog is offered once for new runs when the ratingDue
 * preference is set and ratingDone is not.
 */
package com.taltarex.companion;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.androidplot.xy.XYPlot;
import com.facebook.CallbackManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.taltarex.companion.server.AccountList;
import com.taltarex.companion.server.AuthHelper;
import com.taltarex.companion.server.Feedback;
import com.taltarex.companion.sync.SyncHelper;
import com.taltarex.util.RemoteLogger;

import java.util.Date;
import java.util.regex.Pattern;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The page shown for a completed workout, with tables of statistics for the plan and the actual run
 * Also offers a map if a route was recorded.
 */
public class PlanHistory extends Activity {

	/**
	 * The completed run on show; replaced by a fresh database load in onPlanReloaded.
	 */
	PlanCompletion plan;
	SyncHelper sync;
	private TableLayout planTable;
	private TableLayout actualTable;

    private RunFormatter formatter;
    FacebookLoginHelper fbPermissions;
    private CallbackManager callbacks;
	private MyFlipper flipper;
	private EditText notesEdit;

	/**
	 * Filled by computeIntervals from the non-warm-up stages and shown as the Fastest Interval
	 * row.
	 */
	private double fastestPace;
	private float longestDistance;
	
	private TextView summaryView;
	private GraphManager graph;
	/**
	 * Comes from the plancompletionid intent extra, or Long.MAX_VALUE when that extra is absent;
	 * reused to reload the plan after a sync.
	 */
	long planId;
	/**
	 * True only when the launching intent sets newRun; it gates both the automatic sync and the
	 * rating prompt.
	 */
	private boolean newRun;
	private byte[] mapData;
	private LoginResultReceiver syncReceiver;
	/**
	 * Set in onPause and cleared in onResume; checkFbPermissions reads it to decide whether a
	 * login dialog may be shown.
	 */
	private boolean paused;
	/**
	 * True when the default preferences contain the mfp_access key, checked once in onCreate.
	 */
	private boolean hasFbAccess;
    private SharedPreferences prefs;
	private AuthHelper feedbackRequest;

	/**
	 * getActionBar exists only from API 11, hence the SDK check; a theme without an action bar
	 * returns null, so that is checked too.
	 */
	@SuppressLint("NewApi")
	private void enableHomeUp() {
		if ( Build.VERSION.SDK_INT > 10 ) {
			ActionBar actionBar = getActionBar();
			if ( actionBar != null )
				actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.plan_history_menu, menu);
		// With no recorded route there is nothing to map, so the map item is dropped.
		if ( plan.getMapdata() == null )
			menu.removeItem(R.id.menu_show_map);
		// The sync item stays only when the mfp_access key was found and the total calories are
		// non-zero, e.g. 0 calories removes it.
		if ( !hasFbAccess || plan.getCalories() == null || plan.getCalories().getTotalCals() == 0 )
			menu.removeItem(R.id.menu_sync_mfp);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.menu_privacy_settings:
                showPrivacyDialog();
	            return true;
	        case R.id.menu_enter_distance:
	            showDistanceDialog();
	            return true;
	        case R.id.menu_share_workout:
	        	shareWorkout();
	        	return true;
	        case R.id.menu_share_fb:
	        	// Only FRIENDS, ANYONEWITHLINK and PUBLIC pass; otherwise the user is asked to
	        	// raise the privacy to Anyone with link.
	        	if ( isShareable() ) {
	        		shareToFacebook();
	        	} else {
	        		new AlertDialog.Builder(this)
		        	.setTitle("Privacy Level")
		        	.setMessage("The privacy level is too restrictive to post this run. " +
		        			"Update it to 'Anyone with link'?")
		        	.setPositiveButton("Yes", new PrivacyConfirmListener(this))
		        	.setNegativeButton("No, don't post", new HistoryDialogDismissListener(this))
		        	.show();		        	
	        	}
	        	return true;
	        case R.id.menu_upload:
	        	handleUpload(sync);
	        	return true;
	        case R.id.menu_sync_mfp:
                RunService.uploadToMfp(plan, PreferenceManager.getDefaultSharedPreferences(this).getString("mfp_access", null), this);
	        	// Unlike the other cases this breaks instead of returning, so the item also
	        	// reaches super.onOptionsItemSelected.
	        	break;
	        case R.id.menu_show_map:
	        	openMap();
	        	return true;
	        case android.R.id.home:
	        	finish();
	        	return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Returns true only for FRIENDS, ANYONEWITHLINK or PUBLIC; ONLYME and both signed-in levels
	 * are refused.
	 */
	private boolean isShareable() {
		PrivacyMode level = plan.getPlanPrivacy();
		return (level == PrivacyMode.ANYONEWITHLINK || 
				level == PrivacyMode.FRIENDS || 
				level == PrivacyMode.PUBLIC);
	}

	/**
	 * Builds a dialog prefilled with the remaining and run distances and total calories;
	 * SaveStageClickListener receives the three fields to save them.
	 */
	private void showDistanceDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		View layout = View.inflate(this, R.layout.workout_distance_entry_dialog, null);
		builder.setView(layout).setTitle("Enter Distance");		
		EditText fromEntry = (EditText) layout.findViewById(R.id.notification_from);
		EditText totalEntry = (EditText) layout.findViewById(R.id.notification_total);
		EditText calorieEntry = (EditText) layout.findViewById(R.id.history_calories);
		TextView textPrompt = (TextView) layout.findViewById(R.id.notification_prompt);
		Button okButton = (Button) layout.findViewById(R.id.notification_ok);
		Button cancelButton = (Button) layout.findViewById(R.id.notification_cancel);
		
	    // Posting to a Handler defers the focus request until the current message, which builds
	    // the dialog, has finished.
	    new Handler().post(new FocusRequester(this, totalEntry,	fromEntry));

		final RunFormatter formatter = new RunFormatter(this);
		textPrompt.setText("Enter the distance you ran " +
						"(" + formatter.getDistanceUnitName() + ")");
		// Remaining distance is total minus run distance, e.g. 5.0 total and 3.2 run prefills 1.8;
		// the formatter falls back to 0.0.
		String currentRemainingDistance = formatter.formatDistanceWithDefault(plan.getTotalDistance() - plan.getRunDistance(), "0.0");
		String currentTotalDistance = formatter.formatDistanceWithDefault(plan.getRunDistance(), "0.0");
		
		fromEntry.setText(currentRemainingDistance);
		totalEntry.setText(currentTotalDistance);
		calorieEntry.setText(""+plan.getCalories().getTotalCals());
		
		final Dialog dialog = builder.create();
		
		okButton.setOnClickListener(new SaveStageClickListener(this, formatter,
				fromEntry, totalEntry, calorieEntry, dialog));
		cancelButton.setOnClickListener(new DismissClickListener(this, dialog));
		
		dialog.show();
		
	}

	final void shareToFacebook() {
		RemoteLogger.log("FB","showFbDialog");
		// No current sync account means no share link can be relied on, so the user is offered
		// sign-in instead.
		if ( sync.getCurrentAccount() == null ) {
			RemoteLogger.log("FB","Not logged in");
			new AlertDialog.Builder(this)
	    	.setTitle("Enable Sync")
	    	.setMessage("To post to Facebook, you must first sign in. Do this now?")
	    	.setPositiveButton("Yes", new FbLoginDialogListener(this))
	    	.setNegativeButton("No", new FbNotLoggedInListener(this))
	    	.create().show();			
		} else {
			// Shares the plan's long link; AUTOMATIC mode lets the Facebook SDK pick how the
			// dialog is shown.
			ShareLinkContent content = new ShareLinkContent.Builder()
										.setContentUrl(Uri.parse(plan.getLonglink()))
										.build();
			ShareDialog media = new ShareDialog(this);
			media.show(content, ShareDialog.Mode.AUTOMATIC);
		}		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		RemoteLogger.log("CRASH","1");
		super.onCreate(savedInstanceState);
        callbacks = CallbackManager.Factory.create();
		fbPermissions = new FacebookLoginHelper(this);
		hasFbAccess = PreferenceManager.getDefaultSharedPreferences(this).contains("mfp_access");
		sync = new SyncHelper(this);
		// Stops RunService, so no tracking service keeps running while the finished run is on
		// screen.
		stopService(new Intent(this, RunService.class));
		
		formatter = new RunFormatter(this);
		
		setContentView(R.layout.plan_history);
		enableHomeUp();
		
        flipper = (MyFlipper) findViewById(R.id.viewFlipper1);
		
		setTitle("Stats");

		// Long.MAX_VALUE marks a missing id; it is passed to loadCompletion unchanged.
		planId = getIntent().getLongExtra("plancompletionid", Long.MAX_VALUE);
		
		RemoteLogger.log("CRASH","2");

		newRun = getIntent().getBooleanExtra("newRun", false);

		planTable = (TableLayout) findViewById(R.id.history_plan_table);
		actualTable = (TableLayout) findViewById(R.id.history_actual_table);
		
		// A detached EditText that holds the notes until refreshStats builds the real notes row,
		// which copies its text across.
		notesEdit = new EditText(this);
		
		RemoteLogger.log("CRASH","3");

		summaryView = (TextView) findViewById(R.id.history_summary);
		TextView titleView = (TextView) findViewById(R.id.history_plan_name);
		TextView dateView = (TextView) findViewById(R.id.history_date);

		final RunDatabase db = new RunDatabase(this);
		plan = db.loadCompletion(planId);
		
		// Removes any stored map file; every failure, including a missing file, is ignored.
		try {
			deleteFile("map");
		} catch ( Throwable t ) {
		}
		
		RemoteLogger.log("CRASH","4");

		// A plan id ending in 25K13 marks a rating as due; maybeShowRating acts on that flag later
		// in this method.
		if ( plan.getPlanId() != null && plan.getPlanId().endsWith("25K13") )
			getPrefs().edit().putBoolean("ratingDue", true).commit();
		
		linkifyNotes();

		RemoteLogger.log("CRASH","5");
		
		notesEdit.setText(plan.getNotes());
		titleView.setText(plan.getStageName());
		dateView.setText("Completed: " +
							DateFormat.getDateFormat(this).format(plan.getCompleted()) + " " +
							DateFormat.getTimeFormat(this).format(plan.getCompleted()));

		XYPlot graphView = (XYPlot) findViewById(R.id.row_graph);
		graph = new GraphManager(this, plan.getDataRecord(), graphView);
		graphView.setOnClickListener(new GraphLaunchListener(this));
		
		RemoteLogger.log("CRASH","6");

		// Must run before refreshStats, which shows fastestPace and longestDistance.
		computeIntervals();
		
		// Keeps the map bytes from the plan, or null when no route was recorded.
		mapData = plan.getMapdata() == null ? null : plan.getMapdata().toBytes();
		
		refreshStats();
		
		RemoteLogger.log("CRASH","7");
		
		// A new run is synced automatically only when the user is signed in and no bit.ly link has
		// been stored yet.
		if ( newRun ) {
			boolean signedIn = sync.getCurrentAccount() != null;
			// Sync a new run that has no bit.ly URL yet
			if ( (plan.getBitly() == null || plan.getBitly().length() < 1) && signedIn ) {
				triggerSync();
			}
		}
		
		maybeShowRating();
		
		RemoteLogger.log("CRASH","8");

	}
	
	/**
	 * With no account the account list opens so the user can sign in; otherwise the sync starts
	 * directly.
	 */
	private void handleUpload(SyncHelper sync) {
		RemoteLogger.log("HISTORY", "Pressed upload");
		if ( sync.getCurrentAccount() == null ) {
			openAccountList();
		} else {
			triggerSync();
		}
	}

	final void openAccountList() {
		startActivity(new Intent(this, AccountList.class));
	}

	/**
	 * Warm-up stages are skipped. If every stage is skipped, fastestPace stays at 99999 and
	 * longestDistance at 0, and those values are shown. longestDistance holds the largest stage distance.
	 */
	private void computeIntervals() {
		fastestPace = 99999;
		longestDistance = 0;
		// Example: non-warm-up paces 6.2 and 5.8 with distances 1.0 and 2.5 give fastestPace 5.8
		// and longestDistance 2.5; WARM_UP, COOL_DOWN and OPENCOOL stages are skipped.
		for (StageCompletion stage : plan.getStages()) {
			if ( stage.getStageType().isWarmup() )
				continue;
			if ( stage.getPace() < fastestPace ) 
				fastestPace = stage.getPace();
			if ( stage.getAccumDistance() > longestDistance )
				longestDistance = stage.getAccumDistance();
		}
	}
	
	/**
	 * Rebuilds both tables from plan; the plan table shows the run values and the actual table
	 * shows the total values.
	 */
	final void refreshStats() {

		// Clearing first lets refreshStats be called again after a reload without duplicating
		// rows.
		planTable.removeAllViews();
		actualTable.removeAllViews();

		summaryView.setText(formatter.formatDistance(plan.getRunDistance()) + " " + formatter.getDistanceUnitName() + " --  " + RunFormatter.formatSignedMillis(plan.getRunTime()));
		// The label reads Speed or Pace depending on the formatter's mode; formatPace gives the
		// matching value.
		addStatRow("Overall " + (formatter.isPaceMode() ? "Speed" : "Pace"), 
				formatter.formatPace(plan.getRunPace()) + " " + 
				formatter.getPaceUnitName(), planTable);
		addStatRow("Overall Distance", 
				formatter.formatDistance(plan.getRunDistance()) + " " + 
				formatter.getDistanceUnitName(), planTable);
		addStatRow("Time", RunFormatter.formatSignedMillis(plan.getRunTime()), planTable);
		addStatRow("Fastest Interval",
				formatter.formatPace(fastestPace) + " " + formatter.getPaceUnitName(), planTable);		
		addStatRow("Longest Interval",
				formatter.formatDistance(longestDistance) + " " + 
						formatter.getDistanceUnitName(), planTable);	
		addNotesRow(planTable);
		// Calorie rows appear only for positive counts, so 0 hides the row.
		int calories = plan.getCalories().getRunCals();
		if ( calories > 0 )
			addStatRow("Calories", "" + calories, planTable);
		addStatRow("Overall " + (formatter.isPaceMode() ? "Speed" : "Pace"), 
	    		 formatter.formatPace(plan.getTotalPace()) + " " + 
				 formatter.getPaceUnitName(), actualTable);
		// Add a row containing the distance you ran
		addStatRow("Overall Distance", 
				formatter.formatDistance(plan.getTotalDistance()) + " " + 
				formatter.getDistanceUnitName(), actualTable);
		// Add a row containing the total time you took
		addStatRow("Time", RunFormatter.formatSignedMillis(plan.getTotalTime()), actualTable);

		calories = plan.getCalories().getTotalCals();
		if ( calories > 0 )
			addStatRow("Calories", ""+calories, actualTable);
		
	}

	/**
	 * Registers the completion receiver before any sync starts, so the SYNC_COMPLETE broadcast
	 * cannot be missed.
	 */
	final void triggerSync() {
		RemoteLogger.log("FB","Triggering sync");
		registerSyncReceiver();
		showSyncToast();
		// A requested Facebook post first goes through checkFbPermissions, which starts the resync
		// itself.
		if ( plan.getFbPost() != FBPost.NO ) {
			// Facebook post requested, so check the FB permissions first
			checkFbPermissions();
		} else {
			sync.resyncCurrentAccount();
		}
	}

	private void showSyncToast() {
		Toast.makeText(this, "Starting sync", Toast.LENGTH_LONG).show();
	}

	/**
	 * Any earlier receiver is unregistered first, so repeated syncs leave one receiver listening
	 * for SYNC_COMPLETE.
	 */
	private void registerSyncReceiver() {
		RemoteLogger.log("SYNC","Registering receiver");
		IntentFilter i = new IntentFilter("com.taltarex.companion.SYNC_COMPLETE");
		if ( syncReceiver != null ) {
			unregisterReceiver(syncReceiver);
		}
		syncReceiver = new LoginResultReceiver(this);
		registerReceiver(syncReceiver, i);
	}

    /**
     * Static, and replaced with a new adapter each time showPrivacyDialog runs.
     */
    static ArrayAdapter<PrivacyMode> privacyAdapter;
    private ArrayAdapter<PrivacyMode> spinnerAdapter;

    /**
     * Lists only levels up to the plan privacy and selects the lower of the two levels, e.g. plan
     * FRIENDS with map PUBLIC offers ONLYME and FRIENDS and selects FRIENDS.
     */
    void setupPrivacySpinner(Spinner spinner, PrivacyMode planPrivacy, PrivacyMode mapPrivacy)
    {
        spinnerAdapter = new ArrayAdapter<PrivacyMode>(this,
                android.R.layout.simple_spinner_item, PrivacyMode.levelsUpTo(planPrivacy.getLevel()));
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        PrivacyMode item = planPrivacy.getLevel() >= mapPrivacy.getLevel() ? mapPrivacy : planPrivacy;
        spinner.setAdapter(spinnerAdapter);
        spinner.setSelection(spinnerAdapter.getPosition(item));
    }

    private void showPrivacyDialog() {
		View layout;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
		layout = View.inflate(this, R.layout.privacy_settings_dialog, null);
		builder.setView(layout).setTitle("Privacy Settings");
	
		final Dialog dialog = builder.create();
	
		final Spinner planSpinner = (Spinner) layout.findViewById(R.id.spinner_plan_privacy);
        final Spinner mapSpinner = (Spinner) layout.findViewById(R.id.spinner_map_privacy);
		final Button ok = (Button) layout.findViewById(R.id.notification_ok);
		final Button cancel = (Button) layout.findViewById(R.id.notification_cancel);
	
	    // The plan spinner offers every privacy level; only the map spinner is limited by the plan
	    // level.
	    privacyAdapter = new ArrayAdapter<PrivacyMode>(this,
	         android.R.layout.simple_spinner_item, PrivacyMode.values());
	    privacyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
	    planSpinner.setAdapter(privacyAdapter);
		planSpinner.setSelection(privacyAdapter.getPosition(plan.getPlanPrivacy()));
		RemoteLogger.log("SYNC", "Got Plan privacy: " + plan.getPlanPrivacy());
		RemoteLogger.log("SYNC", "Got Map privacy: " + plan.getMapPrivacy());
        // PrivacyModeSpinnerListener is given the map spinner so a new plan level can affect the
        // map choice.
        setupPrivacySpinner(mapSpinner, plan.getPlanPrivacy(), plan.getMapPrivacy());
		planSpinner.setOnItemSelectedListener(new PrivacyModeSpinnerListener(this, mapSpinner));
	    ok.setOnClickListener(new PrivacySaveListener(this, planSpinner, mapSpinner, dialog));
	    cancel.setOnClickListener(new CloseDialogClickListener(this, dialog));
	
	    dialog.show();	
	}

    private void showRatingDialog() {
		View layout;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
		layout = View.inflate(this, R.layout.feedback_dialog, null);
		builder.setView(layout);
			
		final Dialog dialog = builder.create();

		final RatingBar rating = (RatingBar) layout.findViewById(R.id.feedback_rating);
		rating.setOnRatingBarChangeListener(new RatingChangeListener(this, layout));
		final Button rateLaterBtn = (Button) layout.findViewById(R.id.rating_remind);
		
		// ratingDone is stored as soon as the dialog is built, so maybeShowRating skips the dialog
		// on later runs while that flag stays set.
		getPrefs().edit().putBoolean("ratingDone", true).commit();
		rateLaterBtn.setOnClickListener(new RatingDoneListener(this));
		((Button) layout.findViewById(R.id.notification_cancel)).setOnClickListener(new RatingLaterListener(this, dialog));
		
		Button submitBtn = (Button) layout.findViewById(R.id.rating_send);
	    submitBtn.setOnClickListener(new RatingSubmitListener(this, layout, rating, dialog));
		
		dialog.show();
	}

    /**
     * Sends the rating and comment as JSON, authorized through the current sync account if there
     * is one, otherwise tagged with a device account name.
     */
    void sendFeedback(String comment, boolean requiresReply, float rating) {
		Feedback fb = new Feedback();
		// The cast truncates the rating, e.g. 3.5 stars becomes 3.
		fb.rating = (int) rating;
		fb.better = comment;
		fb.reply = requiresReply;
		
		fb.info = sync.buildDeviceInfo();
    	// The version setting is applied by Gson to fields annotated with a version; the date
    	// format sets how dates are written.
    	GsonBuilder builder = new GsonBuilder()
		.setVersion(1.0)
		.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		Gson gson = builder.create();
		String serialised = gson.toJson(fb);
		
		SyncHelper helper = new SyncHelper(this);
		// A signed-in account is authorized first; FeedbackCallback receives the result with the
		// serialised JSON.
		if ( helper.getCurrentAccount() != null ) {
			feedbackRequest = new AuthHelper(this, new FeedbackCallback(this, serialised));
			feedbackRequest.authorizeCurrent();
		} else {
			// Search for signed in Account
			Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
			// The first Google account name, or none when there is no account, is passed where the
			// token goes.
			String account = accounts != null && accounts.length > 0 ? accounts[0].name : "none"; 
			postFeedbackRequest(new DefaultHttpClient(), account, serialised);
		}
	}
	
	/**
	 * SendFeedbackTask takes the token before the JSON, while SendFeedbackTask2 takes the JSON
	 * first and the token last.
	 */
	private void postFeedbackRequest(DefaultHttpClient httpClient, String token, String serialised) {
		new SendFeedbackTask(this, token, serialised, httpClient).execute(0);
	}

	final void postAuthorizedFeedback(DefaultHttpClient httpClient, String token, String serialised) {
		new SendFeedbackTask2(this, serialised, httpClient, token).execute(0);
	}

	/**
	 * All three must hold: a new run, a due rating, and no rating dialog shown before.
	 */
	private void maybeShowRating() {
		boolean ratingDue = getPrefs().getBoolean("ratingDue", false);
		boolean ratingDone = getPrefs().getBoolean("ratingDone", false);
		if ( newRun && ratingDue && !ratingDone )
			showRatingDialog();
	}

	/**
	 * Replaces the notesEdit field with the new row's field, first copying the old field's text so
	 * refreshStats keeps unsaved edits.
	 */
	private void addNotesRow(TableLayout tab) {
		
		TableRow pr = (TableRow) View.inflate(this, R.layout.plan_history_notes_row, null);
		
		TextView lb = (TextView) pr.findViewById(R.id.description);
		
		// Take a copy of the current notes, so they aren't lost on refresh
		String currentNotes = notesEdit != null ? notesEdit.getText().toString() : "";
		
		notesEdit = (EditText) pr.findViewById(R.id.value);
		notesEdit.setText(currentNotes);
		lb.setText("Notes");
		
		tab.addView(pr);
	}
    
	private void addStatRow(String label, String value, TableLayout table) {
		
		TableRow pr = (TableRow) View.inflate(this, R.layout.plan_history_stat_row, null);
		
		TextView lb = (TextView) pr.findViewById(R.id.description);
		TextView val = (TextView) pr.findViewById(R.id.value);
		lb.setText(label);
		val.setText(value);
		
		table.addView(pr);
	}

	private String buildShareText(String totalDistance, String avgPace, String time, String planTitle) {
    	
    	StringBuilder sb = new StringBuilder();
    	sb.append("I completed ").append(planTitle);
    	if ( !totalDistance.equals("---") ) {
	    	sb.append(" (").append(totalDistance).append(" " + formatter.getDistanceUnitName() + "), in ");
	    	sb.append(time).append(", pace ").append(avgPace)
	    		.append(" " + formatter.getPaceUnitName());
    	}
    	sb.append(", with @PaceTrackerApp");
    	return sb.toString();		
    }

    private void shareText(String totalDistance, String avgPace, String time, String planTitle, String url) {

    	String shareText = buildShareText(totalDistance, avgPace, time, planTitle);
    	// The URL goes after the text, separated by one space.
    	shareText += " " + url;

    	Intent sharingIntent = new Intent(Intent.ACTION_SEND);
    	sharingIntent.setType("text/plain");
    	sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "");
    	sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
    	startActivity(Intent.createChooser(sharingIntent, "Share Workout"));
    }

	/**
	 * While paused the resync runs with no login prompt; otherwise the Facebook login runs and
	 * FacebookTokenHandler continues from its result.
	 */
	private void checkFbPermissions() {
		RemoteLogger.log("FB","Checking FB permissions");
		if ( paused ) {
			// Activity is paused, so invoke the sync without showing the login dialog
			sync.resyncCurrentAccount();
			return;
		}
		fbPermissions.login(callbacks, new FacebookTokenHandler(this));
	}

    /**
     * Passing results to the CallbackManager lets the Facebook login and share callbacks receive
     * their outcome.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        callbacks.onActivityResult(requestCode, resultCode, intent);
    }

    public SharedPreferences getPrefs() {
        initPrefs();
        return prefs;
    }

    /**
     * Loads the default preferences on first use; the lock on the activity stops two threads from
     * both setting them.
     */
    private void initPrefs() {
        synchronized (this) {
            if ( prefs == null )
                prefs = PreferenceManager.getDefaultSharedPreferences(this);
			return;
        }
    }

	/**
	 * Unregisters a still-pending sync receiver so it does not outlive the activity.
	 */
	@Override
	protected void onDestroy() {
		if ( syncReceiver != null ) {
			unregisterReceiver(syncReceiver);
			syncReceiver = null;
		}
		super.onDestroy();
	}

    /**
     * The receiver is dropped after one result; only a reported sync reloads the plan, relinks the
     * URL and rebuilds the tables, while addNotesRow keeps unsaved notes.
     */
    void onPlanReloaded(boolean syncInProgress) {
		if ( syncReceiver != null ) {
			unregisterReceiver(syncReceiver);
			syncReceiver = null;
		}
		if ( syncInProgress ) {
			final RunDatabase db = new RunDatabase(this);
			plan = db.loadCompletion(planId);
			RemoteLogger.log("SYNC", "Received broadcast, bitly: " + plan.getBitly());
			linkifyNotes();
			refreshStats();
		}
	}

	/**
	 * Shows the bit.ly URL in the description view and links it, using the current account's
	 * preferences in AutoLoginLinkFilter; a null URL changes nothing.
	 */
	private void linkifyNotes() {
		if ( plan.getBitly() != null ) {
			String bitUrl = plan.getBitly();
			TextView urlView = (TextView) findViewById(R.id.plan_description);
			urlView.setText(bitUrl);
			SharedPreferences prefs = sync.getAccountPrefs(sync.getCurrentAccount());
			AutoLoginLinkFilter filter = new AutoLoginLinkFilter(this, prefs);
			// The URL itself is compiled as the regular expression to match, so the shown text
			// links to its own URL.
			Linkify.addLinks(urlView, Pattern.compile(bitUrl), null, null, filter);
		}
	}
	
	protected void onResume() {
		super.onResume();
		paused = false;
	}
	
	protected void onPause() {
		super.onPause();
		// Setting paused before the save below makes its sync skip the Facebook login prompt.
		paused = true;
		// Check the notes and save any changes to this stage
		if ( !plan.getNotes().equals(notesEdit.getText().toString()) ) {
			plan.setNotes(notesEdit.getText().toString());
			// Stamps the change with the current time in milliseconds before the update and sync.
			plan.setHighwater(new Date().getTime());
			final RunDatabase db = new RunDatabase(getBaseContext());
			db.updateCompletion(plan);
			triggerSync();
		}
	}

	private void shareWorkout() {
		
		String bitUrl = plan.getBitly();
		// Without a bit.ly link a fixed fallback link is shared instead.
		bitUrl = bitUrl == null ? "http://bit.ly/nkhPg3" : bitUrl;

		shareText(formatter.formatDistance(plan.getRunDistance()),
				formatter.formatPace(plan.getRunPace()),
				RunFormatter.formatSignedMillis(plan.getRunTime()),
				plan.getStageName(),
				bitUrl);
	}
	
	/**
	 * Returns early without map data; otherwise MapScreen gets the map bytes in the mapdata extra.
	 */
	private void openMap() {
		if ( plan.getMapdata() == null )
			return;
		
		Intent i = new Intent(this, MapScreen.class);
		i.putExtra("mapdata", plan.getMapdata().toBytes());
		startActivity(i);
	}

}
