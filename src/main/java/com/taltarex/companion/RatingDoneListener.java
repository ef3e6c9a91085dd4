package com.taltarex.companion;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Marks the rating done and opens this app's store listing, where the rating is given.
 */
class RatingDoneListener implements View.OnClickListener {
	final PlanHistory history;

	RatingDoneListener(PlanHistory planHistory) {
		this.history = planHistory;
	}

	@Override
	public void onClick(View v) {
		history.getPrefs().edit().putBoolean("ratingDone", true).commit();
		history.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + history.getPackageName())));
	}
}
