/*
 * Confirms deletion of the history row that opened the context menu, passing its row id and cursor
 * column 3 to History.deleteRun.
 */
package com.taltarex.companion;

import android.content.DialogInterface;
import android.widget.AdapterView;

class HistoryDeleteListener implements DialogInterface.OnClickListener {
	final History history;
	final AdapterView.AdapterContextMenuInfo menuInfo;

	HistoryDeleteListener(History history, AdapterView.AdapterContextMenuInfo menuInfo) {
		this.history = history;
		this.menuInfo = menuInfo;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The shared cursor must be moved first, because column 3 is read from whatever row it
		// points at.
		history.cursor.moveToPosition(menuInfo.position);
		history.deleteRun(menuInfo.id, history.cursor.getString(3));
	}
}
