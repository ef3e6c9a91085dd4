// Stand-in for the Facebook SDK's LoginManager (outside SDK, not available here): signs in a local user at once (a stable id kept in the app's preferences, a fresh token) and hands the result, as an activity result, to the CallbackManager last registered.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.UUID;

/**
 * Signs in at once, with no Facebook login screen and no network, and ignores the permissions
 * asked for, unlike the real LoginManager, which starts a login activity.
 */
public class LoginManager {
    static final int REQUEST_CODE = 0x1F0B;

    private static LoginManager instance;
    private CallbackManager callbackManager;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager manager, final FacebookCallback<LoginResult> callback) {
        callbackManager = manager;
        manager.registerHandler(REQUEST_CODE, new CallbackManager.ResultHandler() {
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("token") == null) {
                    callback.onError(new FacebookException("Login failed"));
                } else {
                    AccessToken token = new AccessToken(data.getStringExtra("token"), data.getStringExtra("userId"));
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                }
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity);
    }

    private void logIn(Activity activity) {
        final CallbackManager manager = callbackManager;
        // Without a registered CallbackManager, this login does nothing at all.
        if (manager == null) {
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences("facebook_login", Context.MODE_PRIVATE);
        String userId = prefs.getString("userId", null);
        if (userId == null) {
            // The id is a local random number, not a Facebook account id.
            userId = Long.toString(1000000000L + (new SecureRandom().nextLong() & 0xFFFFFFFFFFL));
            prefs.edit().putString("userId", userId).commit();
        }
        final Intent data = new Intent();
        data.putExtra("userId", userId);
        data.putExtra("token", UUID.randomUUID().toString().replace("-", ""));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                manager.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, data);
            }
        });
    }
}
