/*
 * Later button handler for the rating dialog that records ratingDone in the history screen's
 * preferences and then closes the dialog.
 */
package com.taltarex.companion;

import android.app.Dialog;
import android.view.View;

class RatingLaterListener implements View.OnClickListener {
	final Dialog dialog;
	final PlanHistory history;

	 RatingLaterListener(PlanHistory planHistory, Dialog dialog) {
		this.history = planHistory;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		history.getPrefs().edit().putBoolean("ratingDone", true).commit();
		dialog.dismiss();
	}
}
