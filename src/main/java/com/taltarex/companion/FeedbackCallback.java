/*
 * Completion handler for a feedback sync request: on success it hands the HTTP client, the server
 * result and the email to PlanHistory for the authorized feedback post, and on failure it warns
 * the user.
 */
package com.taltarex.companion;

import android.widget.Toast;

import com.taltarex.companion.server.SyncCallback;

import org.apache.http.impl.client.DefaultHttpClient;

class FeedbackCallback implements SyncCallback {
	final PlanHistory history;
	final String planEmail;

	 FeedbackCallback(PlanHistory planHistory, String planEmail) {
		this.history = planHistory;
		this.planEmail = planEmail;
	}

	@Override
	public void onSuccess(DefaultHttpClient client, String result) {
		history.postAuthorizedFeedback(client, result, planEmail);
	}

	@Override
	public void onError(Throwable e) {
		Toast.makeText(history, "Network error, your feedback could not be sent.", Toast.LENGTH_LONG).show();
		// The rating is marked as done even though sending failed.
		history.getPrefs().edit().putBoolean("ratingDone", true).commit();
	}
}
