package com.taltarex.companion.server;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Ignores both outcomes; it is AuthHelper.defaultCallback and ServerAuthenticator.DEFAULT_CALLBACK
 * for callers that need no result.
 */
final class NoOpAuthCallback implements SyncCallback, ResponseCallback {
    @Override
    public void onSuccess(DefaultHttpClient httpClient, String accountName) {
    }

    @Override
    public void onError(Throwable t) {
    }
}
