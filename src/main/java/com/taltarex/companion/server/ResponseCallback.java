/*
 * Lets a caller hand over either the HTTP client with the response text, or the failure.
 */
package com.taltarex.companion.server;

import org.apache.http.impl.client.DefaultHttpClient;

public interface ResponseCallback {
	public void onSuccess(DefaultHttpClient client, String contents);
	public void onError(Throwable e);
}
