/*
 * Connects a successful authorization to device registration. It carries the receiver, the context
 * and the registration string. On success it starts a RegisterTask with the returned client. On
 * error it does nothing.
 */
package com.taltarex.companion.sync;

import android.content.Context;

import com.taltarex.companion.server.ResponseCallback;

import org.apache.http.impl.client.DefaultHttpClient;

class RegisterCallback implements ResponseCallback {
	/**
	 * RegisterTask reads these package-private fields directly to build its registerDevice call.
	 */
	final C2DMReceiver receiver;
	
	final Context context;
	final String registration;
	
	RegisterCallback(C2DMReceiver receiver, Context context, String registration) {
		this.receiver = receiver;
		this.context = context;
		this.registration = registration;
	}
	
    @Override
	public void onSuccess(DefaultHttpClient client, String contents) {
		// send the registration in the background
		new RegisterTask(this, client).execute(true);
	}

	@Override
	public void onError(Throwable throwable) {
	}
}
