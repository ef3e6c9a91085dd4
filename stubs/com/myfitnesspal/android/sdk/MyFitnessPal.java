// Stand-in for the MyFitnessPal SDK's sign-in (outside SDK, not available here): authorize() grants at once (fresh tokens, a user id kept in the app's preferences) and hands the result to authorizeCallback, which reports success, cancel or error to the listener.
package com.myfitnesspal.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class MyFitnessPal {
    private final String clientId;
    private MfpAuthListener pendingListener;
    private int pendingRequestCode;

    public MyFitnessPal(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Grants at once with no sign-in page and no user consent step, where the MyFitnessPal SDK
     * first opens its own sign-in screen and reports the outcome only after the user acts.
     */
    public void authorize(Activity activity, final int requestCode, Scope scope, ResponseType responseType, MfpAuthListener listener) {
        pendingListener = listener;
        pendingRequestCode = requestCode;
        SharedPreferences prefs = activity.getSharedPreferences("mfp_sdk", Context.MODE_PRIVATE);
        String userId = prefs.getString("user_id", null);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            prefs.edit().putString("user_id", userId).commit();
        }
        final Intent data = new Intent();
        data.putExtra("access_token", UUID.randomUUID().toString());
        data.putExtra("refresh_token", UUID.randomUUID().toString());
        data.putExtra("expires_in", "3600");
        data.putExtra("user_id", userId);
        data.putExtra("scope", scope.name().toLowerCase());
        data.putExtra("client_id", clientId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                authorizeCallback(requestCode, Activity.RESULT_OK, data);
            }
        });
    }

    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
        MfpAuthListener listener = pendingListener;
        if (listener == null || requestCode != pendingRequestCode) {
            return;
        }
        pendingListener = null;
        Bundle extras = data == null || data.getExtras() == null ? new Bundle() : data.getExtras();
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel(extras);
        } else if (resultCode != Activity.RESULT_OK) {
            listener.onMfpError(new MfpAuthError("Authorisation failed with result " + resultCode));
        } else if (extras.containsKey("error")) {
            listener.onError(new MfpWebError(extras.getString("error")));
        } else if (extras.getString("access_token") == null) {
            listener.onMfpError(new MfpAuthError("No access token returned"));
        } else {
            listener.onComplete(extras);
        }
    }
}
