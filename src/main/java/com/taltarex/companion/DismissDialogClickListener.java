/*
 * Click handler built for a PlanChooserScreen that dismisses the alert dialog it was created with
 * when the attached view is tapped.
 */
package com.taltarex.companion;

import android.app.AlertDialog;
import android.view.View;

class DismissDialogClickListener implements View.OnClickListener {
	final AlertDialog dialog;
	final PlanChooserScreen screen;

	 DismissDialogClickListener(PlanChooserScreen planChooserScreen, AlertDialog dialog) {
		this.screen = planChooserScreen;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
