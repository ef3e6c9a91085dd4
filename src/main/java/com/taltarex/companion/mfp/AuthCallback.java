/*
 * Receives the outcome of MyFitnessPal authorization. On success it saves the access and refresh
 * tokens to shared preferences, shows a toast on the UI thread and closes the activity. Errors are
 * logged remotely and shown as toasts, and cancelling only shows a toast.
 */
package com.taltarex.companion.mfp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.myfitnesspal.android.sdk.MfpAuthError;
import com.myfitnesspal.android.sdk.MfpAuthListener;
import com.myfitnesspal.android.sdk.MfpWebError;
import com.myfitnesspal.shared.utils.Ln;
import com.taltarex.util.RemoteLogger;

class AuthCallback implements MfpAuthListener {
	/**
	 * Package-visible so AuthSuccessToast can use the activity as the toast context.
	 */
	final MfpActivity activity;
	private final SharedPreferences settings;

	AuthCallback(MfpActivity mfpActivity, SharedPreferences settings) {
		this.activity = mfpActivity;
		this.settings = settings;
	}
    public void onComplete(Bundle userData) {
        Ln.d("AUTH onComplete!");

        for(String key:userData.keySet()) {
			// Only the key is logged; the values hold the tokens.
			RemoteLogger.log("MFP", key);
		}

        SharedPreferences.Editor settingsEditor = settings.edit();
        settingsEditor.putString("mfp_access", userData.getString("access_token"));
        settingsEditor.putString("mfp_refresh", userData.getString("refresh_token"));
        // commit writes synchronously, so the tokens are stored before the activity finishes and
        // MfpActivity finds mfp_access when it next starts.
        settingsEditor.commit();

        activity.runOnUiThread(new AuthSuccessToast(this));

        activity.finish();
    }

    public void onMfpError(MfpAuthError error) {
		RemoteLogger.logException("MFP", error);
		Toast.makeText(activity, "Error: " + error.getMessage(), Toast.LENGTH_LONG).show();
    }

    public void onError(MfpWebError error) {
		RemoteLogger.logException("MFP", error);
        error.printStackTrace();
        Toast.makeText(activity, "Error: " + error.getMessage(), Toast.LENGTH_LONG).show();
    }

    public void onCancel(Bundle cancelUserData) {
        Toast.makeText(activity, "Athorisation cancelled", Toast.LENGTH_LONG).show();
    }
}
