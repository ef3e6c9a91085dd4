/*
 * Switches the rating dialog between two layouts as the star rating changes. Low ratings reveal
 * the comment box, publish checkbox and feedback hint, while top ratings show the positive text
 * instead. The dismiss control is visible in both layouts.
 */
package com.taltarex.companion;

import android.view.View;
import android.widget.RatingBar;

class RatingChangeListener implements RatingBar.OnRatingBarChangeListener {
	final View dialogView;
	final PlanHistory history;

	 RatingChangeListener(PlanHistory planHistory, View dialog) {
		this.history = planHistory;
		this.dialogView = dialog;
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		// With the 4.5 threshold, 4.5 and 5 stars count as top ratings and 4 stars or fewer ask
		// for comments. fromUser is not checked, so changes made in code are handled like user
		// changes.
		if (rating < 4.5) {
			dialogView.findViewById(R.id.ratingIntroduceGood).setVisibility(View.GONE);
			dialogView.findViewById(R.id.ratingCommentHeader).setVisibility(View.VISIBLE);
			dialogView.findViewById(R.id.ratingCommentBox).setVisibility(View.VISIBLE);
			dialogView.findViewById(R.id.ratingPublishCheckbox).setVisibility(View.VISIBLE);
			dialogView.findViewById(R.id.ratingFeedbackHint).setVisibility(View.VISIBLE);
			dialogView.findViewById(R.id.ratingPositiveText).setVisibility(View.GONE);
			dialogView.findViewById(R.id.ratingDismiss).setVisibility(View.VISIBLE);
		} else {
			dialogView.findViewById(R.id.ratingIntroduceGood).setVisibility(View.VISIBLE);
			dialogView.findViewById(R.id.ratingCommentHeader).setVisibility(View.GONE);
			dialogView.findViewById(R.id.ratingCommentBox).setVisibility(View.GONE);
			dialogView.findViewById(R.id.ratingPublishCheckbox).setVisibility(View.GONE);
			dialogView.findViewById(R.id.ratingFeedbackHint).setVisibility(View.GONE);
			dialogView.findViewById(R.id.ratingPositiveText).setVisibility(View.VISIBLE);
			dialogView.findViewById(R.id.ratingDismiss).setVisibility(View.VISIBLE);
		}
	}
}
