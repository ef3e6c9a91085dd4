/*
 * HttpClient retry policy that returns false for every failure, so a failed request is tried only
 * once; the stored adapter is never consulted.
 */
package com.taltarex.companion.sync;

import java.io.IOException;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

class NoRetryHandler implements HttpRequestRetryHandler {
    final SyncAdapter adapter;

    NoRetryHandler(SyncAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean retryRequest(IOException exception, int executionCount,
                                HttpContext context) {
        return false;
    }
}
