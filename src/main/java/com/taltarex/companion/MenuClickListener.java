package com.taltarex.companion;

import android.view.View;

/**
 * The menu button opens the screen's options menu.
 */
class MenuClickListener implements View.OnClickListener {
	final OpenScreen screen;

	MenuClickListener(OpenScreen screen) {
		this.screen = screen;
	}

	@Override
	public void onClick(View v) {
		screen.openOptionsMenu();
	}
}
