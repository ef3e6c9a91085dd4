/*
 * Dialog click handler with an empty body, so a click only triggers the dialog's own handling.
 */
package com.taltarex.companion;

import android.content.DialogInterface;

class HistoryNoopListener implements DialogInterface.OnClickListener {
	final History history;

	HistoryNoopListener(History history) {
		this.history = history;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}
}
