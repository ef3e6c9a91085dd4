/*
 * Click handler that takes the plan at its fixed index in the activity's planDefs, passes it to
 * savePlan with a null first argument, then starts a custom run with it.
 */
package com.taltarex.companion;

import android.view.View;

class EditIntervalListener implements View.OnClickListener {

	final CustomPlanAdapter owner;
	final int index;

	EditIntervalListener(CustomPlanAdapter owner, int index) {
		this.owner = owner;
		this.index = index;
	}

	@Override
	public void onClick(View v) {
		CustomPlanDef plan = owner.activity.planDefs[index];
		owner.activity.savePlan(null, plan);
        owner.activity.startCustomRun(plan);
	}
}
