/*
 * Sends a request for an account and, on a 401 reply, deletes that account's saved RunUser and
 * RunToken. The response is returned unchanged either way, so callers still read or release its
 * entity.
 */
package com.taltarex.companion.server;

import android.content.Context;
import android.content.SharedPreferences;

import com.taltarex.companion.sync.SyncHelper;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public class AuthHttp {

	public static HttpResponse executeAuthorized(HttpClient client,
			HttpUriRequest request, Context context, String account) throws ClientProtocolException, IOException {

		HttpResponse response = client.execute(request);

		// Drop the stored credentials when the server rejects them
		if (response.getStatusLine().getStatusCode() == 401) {
			final SyncHelper helper = new SyncHelper(context);
			// A null account makes getAccountPrefs throw; that is printed and the response is
			// still returned.
			try {
				SharedPreferences.Editor ed = helper.getAccountPrefs(account).edit();
				ed.remove("RunUser");
				ed.remove("RunToken");
				ed.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return response;
	}
}
