/*
 * Passes the intent's boolean "result" extra to the plan screen's reload handler, treating a
 * missing extra as false.
 */
package com.taltarex.companion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class LoginResultReceiver extends BroadcastReceiver {
	final PlanHistory history;

	LoginResultReceiver(PlanHistory planHistory) {
		this.history = planHistory;
	}

	public void onReceive(Context context, Intent intent) {
		this.history.onPlanReloaded(intent.getBooleanExtra("result", false));
	}
}
