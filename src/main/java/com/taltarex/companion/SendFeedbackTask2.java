/*
 * Posts a feedback string to the SendFeedback endpoint on a background thread and reports the
 * outcome on the UI thread. sendFeedback returns null on HTTP 200 and an error message otherwise.
 * onPostExecute hands that to onSendFinished, which shows "Network error" for a non-null status
 * and marks ratingDone either way.
 */
package com.taltarex.companion;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.taltarex.companion.server.AuthHttp;
import com.taltarex.companion.server.ServerConfig;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

class SendFeedbackTask2 extends AsyncTask {

	final PlanHistory history;
	final String mPost;
	final DefaultHttpClient httpClient;
	final String sessionToken;

	SendFeedbackTask2(PlanHistory history, String post, DefaultHttpClient httpClient, String token) {
		this.history = history;
		this.mPost = post;
		this.httpClient = httpClient;
		this.sessionToken = token;
	}

	@Override
	protected Object doInBackground(Object[] args) {
		return sendFeedback();
	}

	@Override
	protected void onPostExecute(Object object) {
		onSendFinished((String) object);
	}

	protected String sendFeedback(Integer... args) {
		try {
			HttpPost httppost = new HttpPost(
					ServerConfig.url("https://backend.example/SendFeedback"));
			// The body is the raw UTF-8 bytes of the post string, with no content type set on the
			// entity.
			HttpEntity e = new ByteArrayEntity(mPost.getBytes("UTF8"));
			httppost.setEntity(e);
			// Installed on the client before each send, so a dropped connection is reported
			// instead of posted a second time.
			httpClient.setHttpRequestRetryHandler(new FeedbackRetryHandler(this));

			final HttpResponse response = AuthHttp.executeAuthorized(httpClient, httppost,
					history, sessionToken);

			// A non-200 status becomes an exception, so it leaves through the same catch as I/O
			// failures and returns the reason phrase.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new ClientProtocolException(response.getStatusLine()
						.getReasonPhrase());
			}
			return null;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return ex.getMessage();
		}
	}

	protected void onSendFinished(String status)
	{
		if (status != null)
		{
			Toast.makeText(history, "Network error", Toast.LENGTH_LONG).show();
		}

		// ratingDone is written even after a failed send.
		SharedPreferences config = history.getPrefs();
		config.edit().putBoolean("ratingDone", true).commit();
	}
}
