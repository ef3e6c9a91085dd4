/*
 * Handles the MyFitnessPal button. When an account is connected, it deletes the stored tokens and
 * closes the activity; otherwise it starts the SDK authorization flow and passes along the
 * listener that receives the outcome.
 */
package com.taltarex.companion.mfp;

import android.content.SharedPreferences;
import android.view.View;

import com.myfitnesspal.android.sdk.MfpAuthListener;
import com.myfitnesspal.android.sdk.ResponseType;
import com.myfitnesspal.android.sdk.Scope;
import com.myfitnesspal.shared.utils.Ln;

class AuthButtonListener implements View.OnClickListener {
	/**
	 * Set once at construction from whether an access token was stored, so the button's mode stays
	 * the same until the activity is created again.
	 */
	private final boolean loggedIn;
	private final SharedPreferences settings;
	private final MfpAuthListener listener;
	private final MfpActivity activity;

	AuthButtonListener(MfpActivity mfpActivity, boolean loggedIn, SharedPreferences settings, MfpAuthListener authListener) {
		this.activity = mfpActivity;
		this.loggedIn = loggedIn;
		this.settings = settings;
		this.listener = authListener;
	}

	public void onClick(View v) {
        if(loggedIn) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            settingsEditor.remove("mfp_access");
            settingsEditor.remove("mfp_refresh");
            settingsEditor.commit();
            activity.finish();
        } else {
            Ln.d("authorize CLICK");
            activity.fitnessPal.authorize(activity, MfpActivity.authRequestCode, Scope.Diary, ResponseType.Token, listener);
        }
    }
}
