/*
 * Opens the system location settings when a dialog button is clicked.
 */
package com.taltarex.companion;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

class LocationSettingsListener implements DialogInterface.OnClickListener {
	final OpenScreen screen;

	LocationSettingsListener(OpenScreen screen) {
		this.screen = screen;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			screen.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(screen, "Couldn\'t find location settings on your phone.", Toast.LENGTH_LONG).show();
		}
	}
}
