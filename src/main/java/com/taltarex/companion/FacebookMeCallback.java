/*
 * Receives the Graph "me" response requested by FacebookTokenHandler and saves its "id" as
 * fbUserId, but only while the token it was requested with is still the current access token.
 */
package com.taltarex.companion;

import android.content.SharedPreferences;

import com.facebook.AccessToken;
import com.facebook.GraphRequest.GraphJSONObjectCallback;
import com.facebook.GraphResponse;

import org.json.JSONException;
import org.json.JSONObject;

class FacebookMeCallback implements GraphJSONObjectCallback {

	final FacebookTokenHandler parent;
	final AccessToken token;
	final SharedPreferences prefs;

	FacebookMeCallback(FacebookTokenHandler parent, AccessToken token,
			SharedPreferences prefs) {
		this.parent = parent;
		this.token = token;
		this.prefs = prefs;
	}

	@Override
	public void onCompleted(JSONObject object, GraphResponse connection) {

		try {
			if (token == AccessToken.getCurrentAccessToken() && object != null) {

				prefs.edit().putString("fbUserId", object.getString("id")).commit();

			}
			connection.getError();

		}
		catch (JSONException e) {
			// A missing "id" only prints the exception; fbUserId stays unset, so the next token
			// callback asks again.
			e.printStackTrace();
		}

	}

}
