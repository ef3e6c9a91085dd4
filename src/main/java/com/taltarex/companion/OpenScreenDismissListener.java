/*
 * Dialog button handler that dismisses its own dialog and takes no other action.
 */
package com.taltarex.companion;

import android.content.DialogInterface;

class OpenScreenDismissListener implements DialogInterface.OnClickListener {
	final OpenScreen screen;

	OpenScreenDismissListener(OpenScreen screen) {
		this.screen = screen;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
