/*
 * Dialog button for declining the Facebook login: it only records the refusal in the remote log
 * and closes the dialog.
 */
package com.taltarex.companion;

import android.content.DialogInterface;

import com.taltarex.util.RemoteLogger;

final class FbNotLoggedInListener implements DialogInterface.OnClickListener {
	final PlanHistory history;

	FbNotLoggedInListener(PlanHistory planHistory) {
		this.history = planHistory;
	}

	public void onClick(DialogInterface dialog, int which) {
		RemoteLogger.log("FB", "Won't logged in");
		dialog.dismiss();

	}
}
