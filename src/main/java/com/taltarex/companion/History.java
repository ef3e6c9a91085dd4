/*
 * Lists the user's completed runs from the local database and shows two distance totals with the
 * list. reloadRuns queries the runs and hands the cursor to HistoryCursorAdapter, then
 * updateTotals sums distance columns from the same cursor. Deleting goes through a context menu
 * and a confirmation dialog; deleteRun marks the run deleted, starts a sync when an account is
 * set, and reloads. A receiver registered in onCreate and released in onDestroy listens for the
 * sync-complete broadcast.
 */
package com.taltarex.companion;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltarex.companion.sync.SyncHelper;
import com.taltarex.util.RemoteLogger;

public class History extends ListActivity {  	
	final int[] rowColors = 
		{
			Color.rgb(110,64,64), 
			Color.rgb(64,110,64), 
			Color.rgb(64,64,110),
			Color.rgb(110,110,64),
			Color.rgb(110,64,110),
			Color.rgb(64,110,110)
		};

	Cursor cursor;
	private HistoryCursorAdapter adapter;
	private MenuItem deleteItem;
	RunFormatter formatter;
	private HistoryReceiver syncReceiver;
	private String accountName;

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		formatter = new RunFormatter(getBaseContext());
		setContentView(R.layout.history);
		accountName = new SyncHelper(this).getCurrentAccount();

		setTitle("Completed Runs");
		// Account, formatter and layout must all exist before this call, because the query binds
		// the account and updateTotals uses the formatter and finds views in the layout.
		reloadRuns();
		// The adapter is only created inside reloadRuns, so this must come after it.
		setListAdapter(adapter);
		registerForContextMenu(getListView());
		IntentFilter receiverFilter = new IntentFilter("com.taltarex.companion.SYNC_COMPLETE");  		
		syncReceiver = new HistoryReceiver(this);  		
		registerReceiver(syncReceiver, receiverFilter);	

		ListView view = getListView();		
		view.setDivider(getResources().getDrawable(R.drawable.redline));
		view.setDividerHeight(0);		

		enableHomeUp();
	}

	@SuppressLint("NewApi")
	private void enableHomeUp() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			ActionBar bar = getActionBar();
			if (bar != null) {
				bar.setDisplayHomeAsUpEnabled(true);					
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else {
			return false;
		}
	} 	

	final void reloadRuns() {
		RunDatabase database = new RunDatabase(this);
		LockedDatabase db = database.openWritableSession();

		try {
			// The left joins keep runs that have no CompletionUser row, and such runs show for any
			// account; rows owned by another user or flagged deleted are dropped. With no account
			// an empty string is bound, so only runs with no username or an empty one appear.
			// Newest runs come first by compint.
			cursor = db.rawQuery("SELECT a.id as _id, a.compint, b.name, d.username, " +
					"a.runTime, a.runDistance, a.totalDistance, a.name FROM PlanCompletion a " +
					"LEFT JOIN PlanInstance b ON a.instanceid = b.id " +
					"LEFT JOIN CompletionUser d ON a.id = d.completionid " +
					"WHERE (d.username = ?  OR d.username is NULL) " +
					"AND (d.deleted = 0 OR d.deleted is NULL) " +
					"ORDER BY a.compint DESC", 
					new String[] {accountName == null ? "" : accountName});			
		} finally {
			db.close();
			database.close();
		}
		// On reloads changeCursor swaps in the new cursor, and CursorAdapter closes the old one.
		if (adapter == null) {
			adapter = new HistoryCursorAdapter(this, this, cursor);
		} else {
			adapter.changeCursor(cursor);
		}
		updateTotals(cursor);		
	}

	private void updateTotals(Cursor cursor) {
		TextView total = (TextView) findViewById(R.id.total);
		TextView lifetime = (TextView) findViewById(R.id.lifetime);
		float runDistance = 0;
		float planDistance = 0;
		if (cursor.moveToFirst()) {
			do {
				// Columns 5 and 6 are runDistance and totalDistance in SELECT order; two runs of
				// 3.0 and 5.0, for example, give a run total of 8.0.
				runDistance += cursor.getFloat(5);
				planDistance += cursor.getFloat(6);								
			} while (cursor.moveToNext());			
		}			
		total.setText(formatter.formatDistance(runDistance) + " " + formatter.getDistanceUnitName());
		lifetime.setText(formatter.formatDistance(planDistance) + " " + formatter.getDistanceUnitName());			
	}  

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The item is kept so onContextItemSelected can recognise it by identity; it is replaced
		// each time the menu opens.
		deleteItem = menu.add("Delete this run");
	}
	
	@Override  
	public boolean onContextItemSelected(MenuItem item) {  
		if (item == deleteItem) {
			// The menu info carries the long-pressed row, and the delete listener receives it.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();  
			new AlertDialog.Builder(this).  				
			setTitle("Delete run").  				
			setMessage("Are you sure you want to delete this run").
			setPositiveButton("Yes", new HistoryDeleteListener(this, info)). 
			setNegativeButton("No", new HistoryNoopListener(this)). 
			create(). 
			show();  	
			return true;
		}  
		return false;
	}  

	final void deleteRun(long id, String runName) {
		RunDatabase database = new RunDatabase(this);		
		try {
			database.markCompletionDeleted(runName, id);
			database.stampCompletion(id);
		} finally {
			database.close(); 
		}
		// A sync is only attempted when an account existed at creation; triggerSync checks the
		// current account again.
		if (accountName != null) {
			triggerSync();
		}	
		reloadRuns();
	}

	private void triggerSync() {
		SyncHelper syncHelper = new SyncHelper(this);
		if (syncHelper.getCurrentAccount() != null) {
			RemoteLogger.log("SYNC", "Got delete, triggering sync: " + syncHelper.getCurrentAccount());
			syncHelper.resyncCurrentAccount();
    	}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, PlanHistory.class); 
		// The row id is the PlanCompletion id, which the query selects as _id for the adapter.
		intent.putExtra("plancompletionid", id);
		intent.putExtra("newRun", false);
		startActivity(intent);
	}  	

	@Override  
	protected void onDestroy() {  
		// Closes the latest cursor and unregisters the receiver registered in onCreate.
		if (cursor != null) {  
			cursor.close();
			cursor = null;
		}  		
		unregisterReceiver(syncReceiver);
		super.onDestroy();  
	}	
}
