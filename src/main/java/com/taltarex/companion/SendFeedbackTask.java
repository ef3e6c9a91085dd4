/*
 * Background task that posts the feedback body to the feedback server, with the email as a query
 * parameter, then marks the rating done on the UI thread. doInBackground returns null on success
 * or the exception's message on failure. onPostExecute passes that value to showResult, which
 * shows a network error toast when it is non-null.
 */
package com.taltarex.companion;

import android.os.AsyncTask;
import android.widget.Toast;

import com.taltarex.companion.server.ServerConfig;

import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

class SendFeedbackTask extends AsyncTask<Integer, Void, String> {
	final String email;
	final String body;
	final DefaultHttpClient client;
	final PlanHistory history;

	 SendFeedbackTask(PlanHistory planHistory, String email, String body, DefaultHttpClient client) {
		this.history = planHistory;
		this.email = email;
		this.body = body;
		this.client = client;
	}

	@Override
	protected String doInBackground(Integer... params) {
		String error = null;

		try {
			HttpPost post = new HttpPost(ServerConfig.url("https://feedback.example/SendFeedbackAnon?email=")
					+ (email != null ? URLEncoder.encode(email, "UTF-8") : null));
			HttpEntity ent = new ByteArrayEntity(body.getBytes("UTF8"));

			post.setEntity(ent);
			// With no retries, a failed request is reported once instead of the feedback being
			// resent.
			client.setHttpRequestRetryHandler(new NoRetryHandler(this));

			HttpResponse response = client.execute(post);
			
			if (response.getStatusLine().getStatusCode() != 200) {
				// Any status other than 200 becomes an exception, so the catch below reports it
				// like a network failure.
				throw new ClientProtocolException(response.getStatusLine().getReasonPhrase());
			}

		} catch (Exception e) {
			e.printStackTrace();
			error = e.getMessage();
		}
		return error;
	}

	@Override
	protected void onPostExecute(String result) {
		showResult(result);
	}

	protected void showResult(String error) {
		if (error != null) {
			Toast.makeText(history, "Network error", Toast.LENGTH_LONG).show();
		}
		// Set whatever the outcome.
		history.getPrefs().edit().putBoolean("ratingDone", true).commit();
	}
}
