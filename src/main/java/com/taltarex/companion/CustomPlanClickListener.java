package com.taltarex.companion;

import android.view.View;
import android.widget.AdapterView;

/**
 * A tap on a previous plan's row runs it, as its Run button does.
 */
class CustomPlanClickListener implements AdapterView.OnItemClickListener {
	final CustomRun run;

	CustomPlanClickListener(CustomRun run) {
		this.run = run;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		new EditIntervalListener((CustomPlanAdapter) parent.getAdapter(), position).onClick(view);
	}
}
