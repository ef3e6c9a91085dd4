/*
 * Dialog button that records the choice in the remote log, opens the plan screen's account list,
 * then dismisses the dialog.
 */
package com.taltarex.companion;

import android.content.DialogInterface;

import com.taltarex.util.RemoteLogger;

final class FbLoginDialogListener implements DialogInterface.OnClickListener {
	final PlanHistory history;

	FbLoginDialogListener(PlanHistory planHistory) {
		this.history = planHistory;
	}

	public void onClick(DialogInterface dialog, int which) {
		RemoteLogger.log("FB", "Showing login dialog");
		this.history.openAccountList();
		dialog.dismiss();
	}
}
