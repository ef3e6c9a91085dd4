/*
 * Handles the Graph user reply after a Facebook login. If the request's session is still the
 * active one and a user came back, the user id is saved as fbUserId in the default preferences. A
 * server-side login then starts through ServerAuthenticator, unless an upload was requested, in
 * which case only the progress indicator is dismissed.
 */
package com.taltarex.companion.server;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.taltarex.util.Logger;

class FacebookUserCallback implements Request.GraphUserCallback {
    final AccountList accountList;
    final Session session;

    FacebookUserCallback(AccountList accountList, Session session) {
        this.accountList = accountList;
        this.session = session;
    }

    @Override
    public void onCompleted(GraphUser user, Response response) {
        // A reply for a session that has since been replaced is ignored.
        if (session == Session.getActiveSession()) {
            if (user != null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(accountList);
                prefs.edit().putString("fbUserId", user.getId()).commit();
                if (!accountList.publishRequested) {
                    ServerAuthenticator auth = new ServerAuthenticator(accountList, new FacebookAuthCallback(this));
                    auth.authorizeFacebook(user.getId(), session.getAccessToken());
                }
                else
                    accountList.dismissProgress();
            }
        }
        // Errors are logged even when the session is stale.
        if (response.getError() != null) {
            Logger.log("FB", "FB Error: " + response.getError());
        }
    }
}
