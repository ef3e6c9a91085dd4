/*
 * Save button handler for a manually entered run. It parses the distance, time and calorie fields
 * into the PlanCompletion and stores it, then re-syncs the current account if one exists. After
 * that it opens PlanHistory on the new record and closes the chooser. Any exception along the way
 * shows an Invalid value toast and leaves the dialog open.
 */
package com.taltarex.companion;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.taltarex.companion.sync.SyncHelper;
import com.taltarex.util.RemoteLogger;

class PlanSaveListener implements View.OnClickListener {
	final RunFormatter parser;
	final EditText extraDistanceField;
	final EditText distanceField;
	final EditText caloriesField;
	final PlanCompletion plan;
	final EditText timeField;
	final EditText extraTimeField;
	final AlertDialog dialog;
	final RunDatabase database;
	final PlanChooserScreen screen;

	PlanSaveListener(PlanChooserScreen planChooserScreen, RunFormatter parser, EditText distanceField, EditText extraDistanceField, PlanCompletion plan, EditText timeField, EditText extraTimeField,
			EditText caloriesField, RunDatabase database, AlertDialog dialog) {
		this.screen = planChooserScreen;
		this.parser = parser;
		this.extraDistanceField = extraDistanceField;
		this.distanceField = distanceField;
		this.plan = plan;
		this.timeField = timeField;
		this.extraTimeField = extraTimeField;
		this.caloriesField = caloriesField;
		this.database = database;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		try {
			float distance = parser.parseDistance(distanceField.getText().toString());
			float extraDistance = parser.parseDistance(extraDistanceField.getText().toString());
			plan.setRunDistance(distance);
			// The total adds the extra field to the run distance, so 5 and 1.5 give 6.5.
			plan.setTotalDistance(distance + extraDistance);
			plan.setRunDistance(distance);

			long time = parser.parseDuration(timeField.getText().toString());
			long extraTime = parser.parseDuration(extraTimeField.getText().toString());

			// An empty or non-numeric calories field throws NumberFormatException here, before
			// anything is saved.
			int calories = Integer.parseInt(caloriesField.getText().toString());

			plan.setRunTime(time);
			plan.setTotalTime(time + extraTime);
			plan.getCalories().setRunCals(calories);
			plan.getCalories().setTotalCals(calories);
			plan.getCalories().setReliable(false);

			long insertedId = database.saveCompletion(plan);
			// Runs after the insert, so the new row exists when the assignment runs.
			database.assignCompletionsToUser();
			RemoteLogger.log("SYNC", "Finished inserting plan");

			SyncHelper syncHelper = new SyncHelper(screen);
			if (syncHelper.getCurrentAccount() != null) {
				syncHelper.resyncCurrentAccount();
			}

			dialog.dismiss();
			Intent i = new Intent(screen, PlanHistory.class);
			i.putExtra("plancompletionid", insertedId);
			i.putExtra("newRun", true);
			screen.startActivity(i);
			screen.finish();
		} catch (Exception ex) {
			Toast.makeText(screen, "Invalid value", Toast.LENGTH_LONG).show();
		}
	}
}
