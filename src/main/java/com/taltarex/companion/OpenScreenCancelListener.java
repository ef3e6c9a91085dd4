/*
 * Dialog button handler that closes the dialog it belongs to and takes no other action.
 */
package com.taltarex.companion;

import android.content.DialogInterface;

class OpenScreenCancelListener implements DialogInterface.OnClickListener {
	final OpenScreen screen;

	OpenScreenCancelListener(OpenScreen screen) {
		this.screen = screen;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
