/*
 * Click handler that dismisses the dialog it was built with when the view it is attached to is
 * tapped, doing nothing else.
 */
package com.taltarex.companion;

import android.app.Dialog;
import android.view.View;

class CloseDialogClickListener implements View.OnClickListener {
	final Dialog dialog;
	final PlanHistory history;

	 CloseDialogClickListener(PlanHistory planHistory, Dialog dialog) {
		this.history = planHistory;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
