/*
 * Holds the FCM-prefixed token and context while AuthHelper authorizes the current account. On
 * success it starts TokenRegistrationTask with the authorized client; errors are dropped.
 */
package com.taltarex.companion.sync;

import android.content.Context;

import com.taltarex.companion.server.SyncCallback;

import org.apache.http.impl.client.DefaultHttpClient;

final class TokenRegistrationCallback implements SyncCallback {
    final String token;
    final Context context;

    TokenRegistrationCallback(String token, Context context) {
        this.token = token;
        this.context = context;
    }

    @Override
    public void onSuccess(DefaultHttpClient client, String account) {
        new TokenRegistrationTask(this, client).execute(true);
    }

    @Override
    public void onError(Throwable throwable) {

    }
}
