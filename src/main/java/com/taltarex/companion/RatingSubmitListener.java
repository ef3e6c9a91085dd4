/*
 * Submit handler for the rating dialog. It marks the rating done, reads the comment text and the
 * publish choice, and passes them with the star rating to PlanHistory.sendFeedback before closing.
 */
package com.taltarex.companion;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;

class RatingSubmitListener implements View.OnClickListener {
	final View dialogView;
	final Dialog dialog;
	final RatingBar ratingBar;
	final PlanHistory history;

	RatingSubmitListener(PlanHistory planHistory, View dialogView, RatingBar rb, Dialog dialog) {
		this.history = planHistory;
		this.dialogView = dialogView;
		this.ratingBar = rb;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// Written first, and synchronously through commit, so the flag is saved before any send is
		// attempted.
		history.getPrefs().edit().putBoolean("ratingDone", true).commit();
		EditText commentBox = (EditText) dialogView.findViewById(R.id.ratingCommentBox);
		CheckBox publishCheck = (CheckBox) dialogView.findViewById(R.id.ratingPublishCheckbox);
		history.sendFeedback(commentBox.getText().toString(), publishCheck.isChecked(), ratingBar.getRating());
		dialog.dismiss();
	}
}
