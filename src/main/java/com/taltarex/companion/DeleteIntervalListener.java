/*
 * Click handler that deletes the plan at its fixed index in the activity's planDefs, then reloads
 * the plans into the adapter's list view so the deleted plan no longer appears.
 */
package com.taltarex.companion;

import android.view.View;

class DeleteIntervalListener implements View.OnClickListener {

	final CustomPlanAdapter owner;
	final int index;

	DeleteIntervalListener(CustomPlanAdapter owner, int index) {
		this.owner = owner;
		this.index = index;
	}

	@Override
	public void onClick(View v) {
		owner.activity.deletePlan(owner.activity.planDefs[index]);
        owner.activity.loadPlans(owner.listView);
	}
}
