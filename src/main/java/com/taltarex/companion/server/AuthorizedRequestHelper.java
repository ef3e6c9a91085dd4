/*
 * Executes an HTTP request and, when the server answers 401, deletes the account's stored RunUser
 * and RunToken. The next loadRunToken then finds nothing and a fresh login is needed. The response
 * is returned to the caller either way.
 */
package com.taltarex.companion.server;

import android.content.Context;
import android.content.SharedPreferences;

import com.taltarex.companion.sync.SyncHelper;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public class AuthorizedRequestHelper {
    public static HttpResponse executeAuthorized(HttpClient httpClient, HttpUriRequest request, Context context, String accountName) throws IOException {
        final HttpResponse response = httpClient.execute(request);
        // An unauthorised reply drops the stored run credentials
        if (response.getStatusLine().getStatusCode() == 401) {
            final SyncHelper syncHelper = new SyncHelper(context);
            try {
                final SharedPreferences prefs = syncHelper.getAccountPrefs(accountName);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("RunUser");
                editor.remove("RunToken");
                editor.commit();
            }
            catch (Exception ex) {
                // Failures while clearing preferences are printed and swallowed, so the caller
                // still receives the 401 response.
                ex.printStackTrace();
            }
        }
        return response;
    }
}
