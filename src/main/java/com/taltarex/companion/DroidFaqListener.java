/*
 * Dialog button handler that opens the FAQ web page through a view intent.
 */
package com.taltarex.companion;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the FAQ from the Droid X warning.
 */
class DroidFaqListener implements DialogInterface.OnClickListener {
	final OpenScreen screen;

	DroidFaqListener(OpenScreen screen) {
		this.screen = screen;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The which argument is ignored, so any button wired to this listener opens the page.
		screen.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.jogtracker.example/faq.jsp")));
	}
}
