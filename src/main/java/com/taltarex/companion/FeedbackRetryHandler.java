/*
 * Retry policy that SendFeedbackTask2 installs on its HTTP client, so an I/O failure goes straight
 * to that task's error path; the held task is never consulted.
 */
package com.taltarex.companion;

import java.io.IOException;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

class FeedbackRetryHandler implements HttpRequestRetryHandler {
	final SendFeedbackTask2 task;

	FeedbackRetryHandler(SendFeedbackTask2 sendFeedbackTask) {
		this.task = sendFeedbackTask;
	}

	// Never retry a failed feedback request
	public boolean retryRequest(IOException exception, int executionCount,
			HttpContext context) {
		return false;
	}

}
