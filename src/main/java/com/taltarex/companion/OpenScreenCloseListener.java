/*
 * Dialog click handler with an empty body; a click leaves the screen untouched apart from the
 * dialog's own handling.
 */
package com.taltarex.companion;

import android.content.DialogInterface;

class OpenScreenCloseListener implements DialogInterface.OnClickListener {
	final OpenScreen screen;

	OpenScreenCloseListener(OpenScreen screen) {
		this.screen = screen;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}
}
