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
	final EditText paceField;
	final EditText distanceField;
	final EditText countField;
	final PlanCompletion plan;
	final EditText hoursField;
	final EditText minutesField;
	final AlertDialog dialog;
	final RunDatabase database;
	final PlanChooserScreen screen;

	PlanSaveListener(PlanChooserScreen planChooserScreen, RunFormatter parser, EditText distanceField, EditText paceField, PlanCompletion plan, EditText hoursField, EditText minutesField,
			EditText countField, RunDatabase database, AlertDialog dialog) {
		this.screen = planChooserScreen;
		this.parser = parser;
		this.paceField = paceField;
		this.distanceField = distanceField;
		this.plan = plan;
		this.hoursField = hoursField;
		this.minutesField = minutesField;
		this.countField = countField;
		this.database = database;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
		try {
			float distance = parser.parseDistance(distanceField.getText().toString());
			float paceSegment = parser.parseDistance(paceField.getText().toString());
			plan.setRunDistance(distance);
			plan.setTotalDistance(distance + paceSegment);
			plan.setRunDistance(distance);

			long hours = parser.parseDuration(hoursField.getText().toString());
			long minutes = parser.parseDuration(minutesField.getText().toString());

			int sessionCount = Integer.parseInt(countField.getText().toString());

			plan.setRunTime(hours);
			plan.setTotalTime(hours + minutes);
			plan.getCalories().setRunCals(sessionCount);
			plan.getCalories().setTotalCals(sessionCount);
			plan.getCalories().setReliable(false);

			long insertedId = database.saveCompletion(plan);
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
