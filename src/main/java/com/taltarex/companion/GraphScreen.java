/*
 * Shows a full-screen graph for one completed run. The run id comes from the launching Intent, its
 * stored stats blob is read from the PlanCompletion table and decoded into a DataRecord, and
 * GraphManager draws it on a plot created in code.
 */
package com.taltarex.companion;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import com.androidplot.xy.XYPlot;

public class GraphScreen extends Activity {
	private XYPlot plot;
	private GraphManager graphManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setTitle("Run graph");		
		plot = new XYPlot(this, "Heart Rate / Pace"); 
		setContentView(plot);
		Intent intent = getIntent();
		// A missing id extra falls back to 0; when no row matches, no GraphManager is made and the
		// plot stays empty.
		long id = intent.getLongExtra("id", 0);
		LockedDatabase db = new RunDatabase(this).openReadableSession();
		try {
			Cursor cursor = db.rawQuery("SELECT a.statdata from PlanCompletion a  WHERE a.id = ?", new String[] {Long.valueOf(id).toString()});
			if (cursor.moveToFirst()) {
				byte[] bytes = cursor.getBlob(0);
				graphManager = new GraphManager(this, DataRecord.fromBytes(bytes), plot);
			}
			cursor.close();
		} finally {
			db.close();
		} 	
		enableHomeUp();
	}

	@SuppressLint("NewApi")
	private void enableHomeUp() {
		// Action bars exist only above API 10, so older devices skip this step.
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
}
