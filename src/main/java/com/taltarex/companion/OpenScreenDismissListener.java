package com.taltarex.companion;

import android.content.DialogInterface;

/**
 * Closes the dialog and does nothing else.
 */
class OpenScreenDismissListener implements DialogInterface.OnClickListener {
	final OpenScreen screen;

	OpenScreenDismissListener(OpenScreen run) {
		this.screen = run;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
