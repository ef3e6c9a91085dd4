package com.taltarex.companion;

import android.content.DialogInterface;

/**
 * Does nothing on click, for dialog buttons that only need to close the dialog.
 */
class HistoryNoopListener implements DialogInterface.OnClickListener {
	final History history;

	HistoryNoopListener(History run) {
		this.history = run;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}
}
