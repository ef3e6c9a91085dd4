package com.taltarex.companion;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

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
		try {
			screen.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.taltarex.authfivek")));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(screen, "Couldn't open the market", Toast.LENGTH_LONG).show();
		}
	}
}
