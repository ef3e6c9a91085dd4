/*
 * Dialog button handler that unchecks the configuration activity's alarmPaceCheckBox, whichever
 * button index it receives.
 */
package com.taltarex.companion;

import android.content.DialogInterface;

class ConfigUncheckListener implements DialogInterface.OnClickListener {
	final ConfigActivity activity;

	ConfigUncheckListener(ConfigActivity configActivity) {
		this.activity = configActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.alarmPaceCheckBox.setChecked(false);
	}
}
