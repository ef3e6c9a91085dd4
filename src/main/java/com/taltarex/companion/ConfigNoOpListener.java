/*
 * Dialog button handler whose click adds nothing beyond the dialog's own response to a button
 * press.
 */
package com.taltarex.companion;

import android.content.DialogInterface;

final class ConfigNoOpListener implements DialogInterface.OnClickListener {
	final ConfigActivity activity;

	ConfigNoOpListener(ConfigActivity configActivity) {
		this.activity = configActivity;
	}

	public void onClick(DialogInterface dialog, int which) {
	}
}
