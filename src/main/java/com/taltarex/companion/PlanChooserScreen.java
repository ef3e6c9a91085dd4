/*
 * An activity that lists the plan instances of one program and lets the user start a run, mark a
 * plan complete or incomplete, record a run by hand, or go to the purchase screen. onResume calls
 * loadPlans, which reads the program code and the plan rows into a cursor and wraps it in a
 * PlanListAdapter; onPause closes that cursor and drops the adapter. Long-press context menus and
 * anchored popups are both built by addContextMenuItems, which stores the created MenuItem objects
 * in fields that handleContextItem later matches by reference. startPlanInstance decides between
 * RunScreen, the purchase screen and a purchase restore using the row's purchase state, upgrade
 * status, the global unlock flag and license validation.
 */
package com.taltarex.companion;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.taltarex.companion.billing.BillingService;
import com.taltarex.util.RemoteLogger;

import java.util.Arrays;
import java.util.Date;

public class PlanChooserScreen extends ListActivity {
	/**
	 * Read from the "program" intent extra, defaulting to 1, and bound as the parameter of both
	 * queries in loadPlans.
	 */
	private long programId;
	/**
	 * Owned by the activity: opened in loadPlans, closed there before being replaced, and closed
	 * and nulled in onPause.
	 */
	private Cursor cursor;
	private PlanListAdapter adapter;
	private GoogleAnalyticsTracker analyticsTracker;
	/**
	 * Refreshed on every loadPlans; when true it overrides the row's purchase state in both the
	 * menu and startPlanInstance.
	 */
	boolean unlocked = false;
	/**
	 * True when the program code is FUN, FUNT or INTV; it stops onResume from scrolling to the
	 * last completed plan.
	 */
	boolean funProgram = false;
	/**
	 * These hold the items from the most recent addContextMenuItems call; handleContextItem
	 * compares by identity, so a click is only recognised if it comes from that same menu.
	 */
	private MenuItem doRunItem;
	private MenuItem markCompleteItem;
	private MenuItem markIncompleteItem;
	private MenuItem manualRecordItem;
	private MenuItem purchaseItem;
	/**
	 * "description" for imperial units, otherwise "description_m"; both columns are selected by
	 * the plan query in loadPlans.
	 */
	String descriptionColumn;
	
	final int[] rowColors = new int[] { Color.rgb(0x6e, 0x40, 0x40),
			Color.rgb(0x40, 0x6e, 0x40), Color.rgb(0x40, 0x40, 0x6e),
			Color.rgb(0x6e, 0x6e, 0x40), Color.rgb(0x6e, 0x40, 0x6e),
			Color.rgb(0x40, 0x6e, 0x6e) };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Choose workout");
		AnalyticsTracker.init(getApplication()).start2();
		analyticsTracker = GoogleAnalyticsTracker.getInstance();
		analyticsTracker.trackPageView("planChooserScreen");
		analyticsTracker.dispatch();

		// With no extra, program 1 is shown.
		programId = getIntent().getLongExtra("program", 1);

		RemoteLogger.log("PROG","Opened chooser with program id: "+programId);

		registerForContextMenu(getListView());
		getListView().setDivider(getResources().getDrawable(R.drawable.divider));
		getListView().setDividerHeight(0);
		
		enableHomeUp();
		
		descriptionColumn = new RunFormatter(this ).getUnit() == Unit.IMPERIAL 
				? "description" : "description_m";
	}

	@SuppressLint("NewApi")
	private void enableHomeUp() {
		// The action bar API exists only above SDK 10, and getActionBar can still return null when
		// the theme has none.
		if ( Build.VERSION.SDK_INT > 10 )
		{	ActionBar actionBar = getActionBar();
			if ( actionBar != null )
				actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	   switch (item.getItemId()) {
	      case android.R.id.home:
	         finish();
	         return true;
	   }
	   return false;
	}

    @Override protected void onDestroy() {
        AnalyticsTracker.get().stop2();
        super.onDestroy();
    }

	@Override
	protected void onResume() {
		// onPause nulls the adapter, so it must be rebuilt here before findLastCompletedIndex is
		// called on it.
		loadPlans();
		
		int index = adapter.findLastCompletedIndex();
		// Example: last completed index 10 gives selection 7, leaving three earlier rows visible
		// above it; at index 3 or less the list stays at the top.
		if (index > 3) {
			if ( ! funProgram )
				getListView().setSelection(index - 3);
		}
		super.onResume();
	}

	private void loadPlans() {
        RunDatabase pd = new RunDatabase(this);
		// Checked on every load, so an unlock bought on the purchase screen takes effect when this
		// screen resumes.
		unlocked = pd.hasAuthorisation(this, 
			"com.taltarex.companion.unlimited");
		
        LockedDatabase session = pd.openWritableSession();
		try {
			Cursor pcursor = session.rawQuery("SELECT code FROM Program where id = ?", 
				new String[]{programId + ""});
			try {
				if ( pcursor != null && pcursor.moveToFirst() ) {
					String code = pcursor.getString(0);
					// Set only when the Program row is found; otherwise the previous value stays.
					funProgram = Arrays.asList(new String[] {"FUN", "FUNT", "INTV"}).contains(code);
				}
			}
			finally { 
				pcursor.close();
			}
			
			// Since we need to dereference cursor outside of this block, we can't have it in a
			// try-with-resources block. The previous plan cursor is closed before it is replaced.
			if (cursor != null) {
				cursor.close();
			}
			// Callers read columns by position: 0 is the instance id, 2 completed, 3
			// authorisation, 4 authcode and 6 validation.
			cursor = session
					.rawQuery(
							"SELECT a.id as _id, a.name, a.completed, c.authorisation, b.authcode, c.name as purchasename, c.validation, b.description, b.description_m " +
							"FROM PlanInstance a JOIN Plan b ON a.planid = b.id JOIN authorisations c ON b.authcode = c.authcode WHERE a.programid = ? ORDER BY ord",
							new String[] { programId + "" });
		}
		finally {
			session.close();
		}

		adapter = new PlanListAdapter(this, cursor);
		setListAdapter(adapter);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		addContextMenuItems(menu,info.position);
	}
	

	void showContextPopup(View anchorView, int position, long id) {
		final PopupMenu popup = new PopupMenu(this,anchorView);
		addContextMenuItems(popup.getMenu(),position);
		popup.setOnMenuItemClickListener(new PlanMenuClickListener(this,id,position));
		popup.show();		
	}
		
	private void addContextMenuItems(Menu m, int position) {
        // Column 2 being non-null means completed; column 3 goes through valueOf, which throws
        // IllegalArgumentException for a name that is not a PlanPurchaseState constant.
        Cursor planInstance = (Cursor) adapter.getItem(position);
        boolean completed = !planInstance.isNull(2);
        PlanPurchaseState state = PlanPurchaseState.valueOf(planInstance.getString(3));
        boolean upgraded = ((TaltaRex)getApplication()).isCodeUpgraded(planInstance.getString(4));
		// An upgraded code or the global unlock makes any plan available, whatever its stored
		// state.
		if ( upgraded || unlocked ) state = PlanPurchaseState.AVAILABLE;
		// Any state other than these two cases adds no items, so the menu is empty.
		switch ( state ) {
	        case AVAILABLE:
	        	doRunItem = m.add("Do this run");
	            // A completed plan offers un-marking and a manual record; an incomplete one offers
	            // only marking it complete.
	            if ( completed )
	            {	markIncompleteItem = m.add("Mark incomplete");
					manualRecordItem = m.add("Manually record");
	            }
	            else
	            	markCompleteItem = m.add("Mark complete");
	            
	            break;
	        case PURCHASE_REQURED:
	        	purchaseItem = m.add("Purchase");
	        	break;
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		handleContextItem(item,info.id,info.position);
		return true;
	}

	void handleContextItem(MenuItem item, long id, int position) {
		// Items are matched by reference against the fields set when the menu was built, not by
		// item id.
		if ( item == doRunItem )
		{	startPlanInstance((Cursor)adapter.getItem(position));
		} else if (item == markCompleteItem)
		{	markComplete(id);
			// Reload so the row reflects the new completion state.
			loadPlans();
		} else if (item == manualRecordItem)
		{	showManualEntryDialog(id);			
			loadPlans();
		}
		else if (item == markIncompleteItem)
		{	clearCompletion(id);			
			loadPlans();
		}
		else if ( item == purchaseItem )
		{	startActivity(new Intent(this,Purchase.class));
		}
	}

	private void clearCompletion(long id) {
		RunDatabase programDatabase = new RunDatabase(this);
		LockedDatabase session = programDatabase.openWritableSession();
		 try {
			 // A NULL completed column is what addContextMenuItems reads as incomplete.
			 session.execSql("update PlanInstance set completed = NULL where id = ?", new Object[] {id});
		
		 }
		 finally {
			 session.close();
			 programDatabase.close();
		 }
	}

	private void markComplete(long id) {
		RunDatabase programDatabase = new RunDatabase(this);
		LockedDatabase session = programDatabase.openWritableSession();
		 try {
		   // Stores the current time as the completion date, then opens the manual entry dialog so
		   // run details can be added.
		   session.execSql("update PlanInstance set completed = ? where id = ?", new Object[] { new Date(), id});
		
		 }
		 finally {
			 session.close();
			 programDatabase.close();
		 }
		showManualEntryDialog(id);
	}

	@Override
	protected void onPause() {
		// The guard covers a pause that happens before any load; onResume rebuilds both the cursor
		// and the adapter.
		if (cursor != null) {
			cursor.close();
			cursor = null;
			setListAdapter(null);
			adapter = null;
		}
		super.onPause();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
        Cursor cursor = (Cursor) adapter.getItem(position);
		startPlanInstance(cursor);
	}

	private void startPlanInstance(Cursor planInstance) {
		PlanPurchaseState state = PlanPurchaseState.valueOf(planInstance.getString(3));
        String code = planInstance.getString(4);
		// The freelink code counts as upgraded here, unlike in addContextMenuItems.
		boolean upgraded = ((TaltaRex)getApplication()).isCodeUpgraded(code)
				|| code.equals("com.taltarex.companion.freelink") ;
        // Example: a PURCHASE_REQURED row with no upgrade and no unlock goes to Purchase; the same
        // row with unlocked set falls through to the next branch.
        if (state == PlanPurchaseState.PURCHASE_REQURED && ! upgraded && !unlocked )
        	startActivity(new Intent(this,Purchase.class));
        else if ( state == PlanPurchaseState.AVAILABLE || upgraded || unlocked )
        {	// Here we've got either (a) a free plan (b) any other plan which is upgraded OR validated OR force unlocked.
        	
        	String validation = planInstance.getString(6);
        	// The license is checked only when the row has a validation value; without one, and
        	// without an upgrade or unlock, the restore path runs.
        	if ( unlocked || upgraded || (
        			validation != null && LicenseUtils.isLicensed(code, this, validation) ))
        	{
	        	// Plan is upgraded or free, or we have a matching validation, so proceed.
		        Intent intent = new Intent(PlanChooserScreen.this, RunScreen.class);
		        intent.putExtra("planinstance", planInstance.getLong(0));
		        startActivity(intent);
		        // Finishing keeps this chooser off the back stack behind RunScreen.
		        finish();
	        } else {
	        	// No matching validation.  Try a market restore.
				BillingService bs = new BillingService();
				bs.attachContext(this);
				// If billing is not supported, nothing is shown and the run does not start.
				if ( bs.checkBillingSupported() ) {
					bs.restoreTransactions();
					Toast.makeText(this,"Validation error - Restoring purchases", Toast.LENGTH_LONG).show();
				}
	        }
        }
	}

	
    private void showManualEntryDialog(long planinstance) {
    	// The "strict" preference defaults to false, so plans load leniently unless strict is
    	// switched on.
    	boolean lenient = 
    			! PreferenceManager.getDefaultSharedPreferences(this).getBoolean("strict", false);
    	
        RunDatabase programDatabase = new RunDatabase(this);
        // The order matters: stages are reset before the completion is built, and computeTotals
        // fills run and total figures from those stages unless the completion is already upgraded.
        RunTracker rt = programDatabase.loadPlan(planinstance, lenient);
        rt.resetStages();
        PlanCompletion pc = rt.buildCompletion();
        pc.computeTotals();
        
        View dlgView = View.inflate(this, R.layout.manualentry, null);
        final EditText extraDistanceText = (EditText)dlgView.findViewById(R.id.paceValueText);
        final EditText extraTimeText = (EditText)dlgView.findViewById(R.id.minutesText);
        final EditText timeText =  (EditText)dlgView.findViewById(R.id.hoursText);
        final EditText distanceText =  (EditText)dlgView.findViewById(R.id.distanceValueText);
        final EditText calsText =  (EditText)dlgView.findViewById(R.id.calorieText);

    	AlertDialog dlg = new AlertDialog.Builder(this)
		.setTitle("Create manual entry").setView(dlgView).create();
        
        dlg.show();
        
        // The extra time field gets total minus run time, and the time field gets run time. For
        // example, a 40 min plan with 30 min run gives 10 min and 30 min.
        long remainingTime = pc.getTotalTime() - pc.getRunTime();
        long elapsedTime = pc.getRunTime();
        float runDistance = pc.getRunDistance();
        RunFormatter rf = new RunFormatter(this);
        
        extraDistanceText.setText(rf.formatDistanceWithDefault(0, "0.0" ) + "");
        extraTimeText.setText(RunFormatter.formatSignedMillis(remainingTime) + "");
        distanceText.setText(rf.formatDistanceWithDefault(runDistance, "0.0") + "");
        timeText.setText(RunFormatter.formatSignedMillis(elapsedTime) + "");
        calsText.setText("0");
        
        // Only empty figures can be edited; for example, a plan with run time 0 leaves the time
        // field enabled, while a non-zero run distance locks the distance field.
        distanceText.setEnabled(runDistance == 0);
        timeText.setEnabled(elapsedTime == 0);
        
        final TextView distanceLabel = (TextView)dlgView.findViewById(R.id.distanceLabel);
        distanceLabel.setText("Distance\n(" + rf.getDistanceUnitName() + ")");
        
        final Button saveB = (Button)dlgView.findViewById(R.id.saveButton);
        final Button cancelB = (Button)dlgView.findViewById(R.id.cancelButton);
        
        // The save listener gets the open RunDatabase and the dialog, and the saving happens
        // there.
        saveB.setOnClickListener( new PlanSaveListener(this, rf, distanceText,
			extraDistanceText, pc, timeText, extraTimeText, calsText, programDatabase, dlg) );

        cancelB.setOnClickListener( new DismissDialogClickListener(this, dlg) );
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch(id) {
        // Dialog id 1 is the billing-unavailable notice; any other id yields no dialog.
        case 1:
            return builder.setTitle("Market Unavailable")
                           .setMessage("You are running an out-of-date Android Market. To support in-app billing you must upgrade to a later version, if available.")
                           .setPositiveButton(android.R.string.ok, null)
                           .create();
        default:
            return null;
        }
    }
    
    
}
