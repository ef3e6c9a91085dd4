/*
 * Callback for an authorization: success gets the authorized client and account, failure gets the
 * error.
 */
package com.taltarex.companion.server;

import org.apache.http.impl.client.DefaultHttpClient;

public interface SyncCallback {
	abstract public void onSuccess(DefaultHttpClient client, String account);
	abstract public void onError(Throwable throwable);
}
