/*
 * AsyncTask whose background step calls C2DMReceiver.registerDevice with the callback's context
 * and registration id and the authorized client.
 */
package com.taltarex.companion.sync;

import android.os.AsyncTask;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Runs the device registration off the main thread.
 */
class RegistrationTask extends AsyncTask<Boolean, Boolean, Boolean> {
	final RegistrationCallback callback;
	final DefaultHttpClient client;

	RegistrationTask(RegistrationCallback callback, DefaultHttpClient client) {
		this.callback = callback;
		this.client = client;
	}

	@Override
	protected Boolean doInBackground(Boolean... success) {
		return registerDevice(success);
	}

	protected Boolean registerDevice(Boolean... success) {
		callback.receiver.registerDevice(callback.context, callback.registration, client);
		// Always returns true, because registerDevice prints its own network errors instead of
		// throwing them.
		return true;
	}
}
