/*
 * Saves a manual edit of the plan from the stage dialog. The parameter and distance fields are
 * parsed through the formatter and the repeat count is read; all are written into the plan and its
 * calorie record. The completion is then stored, followed by a sync trigger, a stats refresh and
 * closing the dialog.
 */
package com.taltarex.companion;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import java.util.Date;

final class SaveStageClickListener implements View.OnClickListener {
	final PlanHistory history;
	final RunFormatter formatter;
	final EditText textParam;
	final EditText textDistance;
	final Dialog saveStageDialog;
	final EditText textRep;

	SaveStageClickListener(PlanHistory planHistory, RunFormatter formatter, EditText textParam,
			EditText textDistance, EditText textRep, Dialog dialog) {
		this.history = planHistory;
		this.formatter = formatter;
		this.textParam = textParam;
		this.textDistance = textDistance;
		this.textRep = textRep;
		this.saveStageDialog = dialog;
	}

	public void onClick(View v) {
		float newParam = this.formatter.parseDistance(this.textParam.getText().toString());
		float newValue = this.formatter.parseDistance(this.textDistance.getText().toString());

		// A non-numeric repeat field keeps the stored count.
		int newReps = this.history.plan.getCalories().getTotalCals();
		// With a reliable plan storing 12: "12" keeps the flag, "15" clears it, and "abc" leaves
		// 12 so the flag stays set.
		try {
			newReps = Integer.parseInt(this.textRep.getText().toString());
		} catch (NumberFormatException e) {
		}
		// Must be read before setTotalCals overwrites the count. The done flag survives only if the
		// plan was done and the reps are unchanged.
		boolean keepReliable = this.history.plan.getCalories().isReliable()
				&& this.history.plan.getCalories().getTotalCals() == newReps;

		this.history.plan.setRunDistance(newValue);
		// Total is the distance plus the parameter: 5.0 and 1.5 give 6.5.
		this.history.plan.setTotalDistance(newValue + newParam);
		// The highwater mark becomes the current time in milliseconds.
		this.history.plan.setHighwater(new Date().getTime());
		// The same count goes into both the run and total calorie fields.
		this.history.plan.getCalories().setRunCals(newReps);
		this.history.plan.getCalories().setTotalCals(newReps);
		this.history.plan.getCalories().setReliable(keepReliable);
		// The completion is stored before triggerSync and refreshStats run.
		RunDatabase db = new RunDatabase(this.history.getBaseContext());
		db.updateCompletion(this.history.plan);
		this.history.triggerSync();
		this.history.refreshStats();
		this.saveStageDialog.dismiss();
	}
}
