/*
 * Reacts to a new Facebook access token by notifying the plan screen's permission tracker and,
 * when needed, saving the token and starting an asynchronous "me" request whose callback stores
 * fbUserId.
 */
package com.taltarex.companion;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;

class FacebookTokenHandler implements TokenListener {

	final PlanHistory history;

	FacebookTokenHandler(PlanHistory planHistory) {
		history = planHistory;
	}

	@Override
	public void onTokenReceived(final AccessToken token) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(history);

		String newToken = token.getToken();

		history.fbPermissions.onTokenChanged();

		String oldToken = prefs.getString("fbAuth", "NONE");

		// The fbUserId check repeats the lookup when an earlier request saved the token but never
		// stored an id.
		if (!oldToken.equals(newToken) || prefs.getString("fbUserId", null) == null) {
			prefs.edit().putString("fbAuth", newToken).commit();

			GraphRequest reqUser = GraphRequest.newMeRequest(token,
					new FacebookMeCallback(this, token, prefs));

			reqUser.executeAsync();
		}

	}

}
