/*
 * AsyncTask whose background step calls DeviceRegistrar.registerWithServer with the callback's
 * token and context and the authorized client.
 */
package com.taltarex.companion.sync;

import android.os.AsyncTask;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Runs the token registration off the main thread.
 */
class TokenRegistrationTask extends AsyncTask<Boolean, Boolean, Boolean> {
    final TokenRegistrationCallback callback;
    final DefaultHttpClient client;

    TokenRegistrationTask(TokenRegistrationCallback callback, DefaultHttpClient client) {
        this.callback = callback;
        this.client = client;
    }

    @Override
    protected Boolean doInBackground(Boolean... success) {
        return registerDevice(success);
    }

    protected Boolean registerDevice(Boolean... success) {
        DeviceRegistrar.registerWithServer(callback.token, client, callback.context);
        // Always true, because registerWithServer prints its network errors instead of throwing,
        // so the result does not reflect the server's reply.
        return true;
    }
}
