/*
 * Carries the receiver, context and new registration id through AuthHelper's authorization. On
 * success it starts RegistrationTask with the authorized client; errors are dropped.
 */
package com.taltarex.companion.sync;

import android.content.Context;

import com.taltarex.companion.server.SyncCallback;

import org.apache.http.impl.client.DefaultHttpClient;

class RegistrationCallback implements SyncCallback {
	final C2DMReceiver receiver;
	final Context context;
	final String registration;

	RegistrationCallback(C2DMReceiver receiver, Context context, String registration) {
		this.receiver = receiver;
		this.context = context;
		this.registration = registration;
	}

	@Override
	public void onSuccess(DefaultHttpClient client, String account) {
		// The account argument is not passed on; registerDevice looks up the current account
		// itself.
		new RegistrationTask(this, client).execute(true);
	}

	@Override
	public void onError(Throwable throwable) {

	}
}
