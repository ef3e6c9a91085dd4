/*
 * Runs one authorized HTTP POST off the main thread through AsyncTask. doInBackground sends the
 * request with AuthHttp.executeAuthorized, using the helper's context and the account, and
 * onPostExecute then runs the onDone callback on the main thread. Protocol and I/O failures are
 * only printed, so onDone still runs after them, and the response body is never read.
 */
package com.taltarex.companion.sync;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

import com.taltarex.companion.server.AuthHttp;

class HttpPostTask extends AsyncTask<Void, Object, Void> {
    final SyncHelper helper;
    final DefaultHttpClient client;
    final HttpPost post;
    final String account;
    final Runnable onDone;

    HttpPostTask(SyncHelper helper, DefaultHttpClient client,
                        HttpPost post, String account, Runnable onDone) {
        this.helper = helper;
        this.client = client;
        this.post = post;
        this.account = account;
        this.onDone = onDone;
    }

    @Override
    protected Void doInBackground(Void... params) {
        sendRequest(params);
        return null;
    }

    protected void sendRequest(Void... params) {
        try {
            AuthHttp.executeAuthorized(client, post, helper.context, account);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        runCallback(result);
    }

    protected void runCallback(Void result) {
        onDone.run();
    }
}
