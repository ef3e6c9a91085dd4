/*
 * Popup menu handler that passes the chosen item, with its plan id and list position, to the
 * chooser screen and reports every click as consumed by returning true.
 */
package com.taltarex.companion;

import android.view.MenuItem;
import android.widget.PopupMenu;

class PlanMenuClickListener implements PopupMenu.OnMenuItemClickListener {
	PlanMenuClickListener(PlanChooserScreen planChooserScreen, long id, int position) {
		this.screen = planChooserScreen;
		this.planId = id;
		this.position = position;
	}

	final PlanChooserScreen screen;
	final long planId;
	final int position;

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		screen.handleContextItem(item, planId, position);
		return true;
	}
}
