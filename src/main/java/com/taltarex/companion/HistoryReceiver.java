/*
 * Reloads the history list whenever a broadcast arrives, ignoring the intent's action and
 * contents.
 */
package com.taltarex.companion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class HistoryReceiver extends BroadcastReceiver {
	final History history;

	HistoryReceiver(History history) {
		this.history = history;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
        history.reloadRuns();
	}
}
