/*
 * Starts the platform's text-to-speech data install activity when the dialog item is chosen.
 */
package com.taltarex.companion;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

import com.taltarex.util.RemoteLogger;

class TtsInstallClickListener implements DialogInterface.OnClickListener {
	final OpenScreen screen;

	TtsInstallClickListener(OpenScreen openScreen) {
		this.screen = openScreen;
	}

	@Override
	public void onClick(DialogInterface dlg, int position) {
		Intent installIntent = new Intent();
    	installIntent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
        try {
			screen.startActivity(installIntent);
		} catch (ActivityNotFoundException e) {
			RemoteLogger.logException("NO_TTS", e);
		}
	}

}
