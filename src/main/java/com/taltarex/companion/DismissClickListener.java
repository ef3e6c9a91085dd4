/*
 * Closes the stage dialog when the attached view is clicked, discarding the edits, unlike
 * SaveStageClickListener.
 */
package com.taltarex.companion;

import android.app.Dialog;
import android.view.View;

final class DismissClickListener implements View.OnClickListener {
	final Dialog saveStageDialog;
	final PlanHistory history;

	DismissClickListener(PlanHistory planHistory, Dialog dialog) {
		this.history = planHistory;
		this.saveStageDialog = dialog;
	}

	public void onClick(View v) {
		this.saveStageDialog.dismiss();
	}
}
