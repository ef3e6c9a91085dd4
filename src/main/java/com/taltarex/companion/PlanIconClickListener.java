/*
 * Click handler for a plan row's photo button that asks the adapter's chooser screen to show the
 * context popup for that row's position and plan id.
 */
package com.taltarex.companion;

import android.view.View;

class PlanIconClickListener implements View.OnClickListener {
	final int position;
	final int planId;
	final PlanListAdapter adapter;

	PlanIconClickListener(PlanListAdapter planListAdapter, int position, int planId) {
		this.adapter = planListAdapter;
		this.position = position;
		this.planId = planId;
	}

	@Override
	public void onClick(View view) {
		adapter.screen.showContextPopup(view, position, planId);
	}
}
