/*
 * Retry policy for the feedback HTTP client that refuses every retry, so an IOException during a
 * request fails it at once without resending.
 */
package com.taltarex.companion;

import java.io.IOException;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

class NoRetryHandler implements HttpRequestRetryHandler {
	final SendFeedbackTask feedbackTask;

	 NoRetryHandler(SendFeedbackTask sendFeedbackTask) {
		this.feedbackTask = sendFeedbackTask;
	}

	@Override
	public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
		return false;
	}
}
