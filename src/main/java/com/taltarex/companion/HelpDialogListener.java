/*
 * Handles the three items of the help dialog built by MainMenuClickListener. Position 0 opens the
 * FAQ page, 1 asks the screen to contact support, and 2 opens the about screen.
 */
package com.taltarex.companion;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

class HelpDialogListener implements DialogInterface.OnClickListener {
	final MainMenuClickListener menuListener;

	HelpDialogListener(MainMenuClickListener mainMenuClickListener) {
		this.menuListener = mainMenuClickListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch(which) {
		case 0:
			Intent faqIntent=new Intent(Intent.ACTION_VIEW);
			faqIntent.setData(Uri.parse("http://www.jogtracker.example/faq.jsp"));
			menuListener.screen.startActivity(faqIntent);
			break;
		case 1:
			// With no email application installed, ActivityNotFoundException is caught and a toast
			// explains it.
			try {
				menuListener.screen.contactSupport();
			} catch (ActivityNotFoundException e) {
				Toast.makeText(menuListener.screen, "Couldn't load email application", Toast.LENGTH_LONG).show();
			}
			break;
		case 2:
			Intent aboutIntent=new Intent(menuListener.screen, AboutActivity.class);
			menuListener.screen.startActivity(aboutIntent);
			break;
		}
	}
}
