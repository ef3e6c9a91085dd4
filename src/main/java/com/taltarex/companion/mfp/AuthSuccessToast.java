/*
 * Runnable that AuthCallback posts to the UI thread; it shows the success toast using the
 * callback's activity.
 */
package com.taltarex.companion.mfp;

import android.widget.Toast;

class AuthSuccessToast implements Runnable {
	private final AuthCallback callback;

	AuthSuccessToast(AuthCallback authCallback) {
		this.callback = authCallback;
	}

	public void run() {
		Toast.makeText(callback.activity, "Authorisation successful", Toast.LENGTH_LONG).show();
	}
}
