/*
 * Runs a Facebook login that asks for publish permission and hands the resulting access token to a
 * TokenListener. login registers a LoginCallback on the caller's CallbackManager before starting
 * the login. On success that callback calls deliverToken. Only the listener from the latest login
 * call is kept.
 */
package com.taltarex.companion;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.taltarex.companion.sync.SyncHelper;

import java.util.Arrays;
import java.util.List;

public class FacebookLoginHelper {
    private final Activity activity;
    private TokenListener listener;

    private static final List<String> publishPermissions = Arrays.asList("publish_actions");

    public FacebookLoginHelper(Activity activity) {
        this.activity = activity;
    }

    void login(CallbackManager callbackManager, TokenListener listener) {
        this.listener = listener;

        LoginManager manager = LoginManager.getInstance();
        manager.registerCallback(callbackManager, new LoginCallback(this));
        manager.logInWithPublishPermissions(activity, publishPermissions);
    }

    /**
     * The sync that waited for the login runs now, posting with the new current token.
     */
    void onTokenChanged() {
        new SyncHelper(activity).resyncCurrentAccount();
    }

    final void deliverToken(AccessToken accessToken) {
        // With no listener set, the token is dropped.
        if (listener != null) {
            listener.onTokenReceived(accessToken);
        }
    }
}
