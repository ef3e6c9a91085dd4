/*
 * Saves the weight typed into the dialog's field, then closes the dialog and opens the screen's
 * chooser.
 */
package com.taltarex.companion;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.taltarex.companion.hrm.ScaleTextWatcher;

import java.text.ParseException;

class WeightSaveListener implements View.OnClickListener {
	final OpenScreen screen;
	final TextView weightInput;
	final Dialog dialog;

	WeightSaveListener(OpenScreen screen, TextView weightInput, Dialog dialog) {
		this.screen = screen;
		this.weightInput = weightInput;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		SharedPreferences.Editor editor=screen.getPrefs().edit();
		try {
			// Text that the ScaleTextWatcher format cannot parse leaves the stored weight
			// unchanged, but the dialog still closes and the chooser still opens. If the weight is
			// still 0, the start button asks again.
			editor.putFloat("weight", ScaleTextWatcher.format.parse(weightInput.getText().toString()).floatValue())
			.commit();
		} catch (ParseException ex) {
		}
		dialog.dismiss();
		screen.openChooser();
	}
}
