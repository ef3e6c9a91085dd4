/*
 * Opens GraphScreen for the plan shown on the plan screen, passing its planId as the "id" extra.
 */
package com.taltarex.companion;

import android.content.Intent;
import android.view.View;

final class GraphLaunchListener implements View.OnClickListener {
	final PlanHistory history;

	GraphLaunchListener(PlanHistory planHistory) {
		this.history = planHistory;
	}

	public void onClick(View v) {
		Intent i = new Intent(history.getApplicationContext(), GraphScreen.class);
		i.putExtra("id", this.history.planId);
		this.history.startActivity(i);
	}
}
