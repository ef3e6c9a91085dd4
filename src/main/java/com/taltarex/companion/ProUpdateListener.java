package com.taltarex.companion;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the store listing of the PRO upgrade app (the package sold for the upgrade code).
 */
class ProUpdateListener implements DialogInterface.OnClickListener {
	final OpenScreen screen;

	ProUpdateListener(OpenScreen screen) {
		this.screen = screen;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		screen.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.taltarex.authfivek")));
	}
}
