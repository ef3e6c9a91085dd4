/*
 * Dialog button handler that simply dismisses the dialog whose button was pressed, whichever
 * button index it reports.
 */
package com.taltarex.companion;

import android.content.DialogInterface;

class HistoryDialogDismissListener implements android.content.DialogInterface.OnClickListener {
	final PlanHistory history;

	 HistoryDialogDismissListener(PlanHistory planHistory) {
		this.history = planHistory;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
