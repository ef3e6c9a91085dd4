/*
 * Routes clicks on the main screen by comparing the clicked view with each button field of
 * OpenScreen in turn. The stop button opens the purchase screen in select mode, reset opens it
 * plainly, and pause opens the custom run screen. Settings opens configuration, lap the account
 * list, save a help dialog, and the right image MfpActivity.
 */
package com.taltarex.companion;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.taltarex.companion.mfp.MfpActivity;
import com.taltarex.companion.server.AccountList;

final class MainMenuClickListener implements View.OnClickListener {
	final OpenScreen screen;

	MainMenuClickListener(OpenScreen mainMenu) {
		super();
		this.screen = mainMenu;
	}

	@Override
	public void onClick(View v) {
		// Start is ignored while programSpinner is null.
		if (v == screen.startButton && screen.programSpinner != null) {
			
			//Ask for the weight first if it has not been set
			if (screen.getPrefs().getFloat("weight", 0f) == 0f) {
				screen.showCalorieDialog();
			}
			else {
				screen.openChooser();
			}
		}
		else if (v==screen.stopButton) {
			Intent intent=new Intent(screen, Purchase.class);
			intent.putExtra("select", true);
			screen.startActivity(intent);
		}
		else if (v==screen.resetButton) {
			Intent intent=new Intent(screen, Purchase.class);
			screen.startActivity(intent);
		}
		else if (v==screen.pauseButton) {
			Intent intent=new Intent(screen, CustomRun.class);
			screen.startActivity(intent);
		}
		else if (v==screen.settingsButton) {
			Intent prefsActivity = new Intent(screen,
                    ConfigActivity.class);
            screen.startActivity(prefsActivity);
		}
		else if (v==screen.lapButton) {
			Intent syncList = new Intent(screen,
                    AccountList.class);
			screen.startActivity(syncList);
		}
		else if (v==screen.saveButton) {
			final CharSequence[] items={"See the FAQ", "Contact Us", "About"};

			AlertDialog.Builder builder = new AlertDialog.Builder(screen);
			builder.setTitle("How can we help:");
			// Item order must match the positions HelpDialogListener switches on: 0 is the FAQ, 1
			// is contact and 2 is about.
			builder.setItems(items, new HelpDialogListener(this));
			AlertDialog alert=builder.create(); 
			alert.show();
		}
		else if (v==screen.rightImage) {
            Intent intent = new Intent(screen,
            		MfpActivity.class);
            screen.startActivity(intent);
		}
	}
}
