package com.taltarex.companion;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens this app's store listing from the new version dialog.
 */
class UpdateListener implements DialogInterface.OnClickListener {
	final OpenScreen screen;

	UpdateListener(OpenScreen screen) {
		this.screen = screen;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		screen.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + screen.getPackageName())));
	}
}
