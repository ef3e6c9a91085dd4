/*
 * Trades a Facebook user id and access token for the sync server's run token on a background
 * thread. doInBackground sends an AUTH_FB request with the id, token and signature hash and passes
 * the reply to handleAuthResponse. onPostExecute then hands the value to the owner's callback on
 * the UI thread.
 */
package com.taltarex.companion.server;

import android.os.AsyncTask;

import com.taltarex.util.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

class FacebookTokenTask extends AsyncTask<String, Integer, String> {
    final ServerAuthenticator owner;
    final String facebookId;
    final String facebookToken;
    /**
     * Written on the worker thread and read in onTokenResult, which AsyncTask runs after
     * doInBackground finishes.
     */
    private Throwable error = null;

    FacebookTokenTask(ServerAuthenticator authenticator, String facebookId, String facebooktoken) {
        super();
        this.owner = authenticator;

        this.facebookId = facebookId;
        this.facebookToken = facebooktoken;
    }

    @Override
    protected String doInBackground(String... params) {
        return fetchFacebookToken(params);
    }

    @Override
    protected void onPostExecute(String result) {
        onTokenResult(result);
    }

    /**
     * params is not read, because the request is built from the fields; that is why execute() is
     * called with no arguments.
     */
    protected String fetchFacebookToken(final String... params) {
        String accessToken = null;
        try {
            HttpGet get = new HttpGet("https://sync.example/Sync?op=AUTH_FB&id=" + facebookId + "&token=" + facebookToken + "&secret=" + owner.syncHelper.getSignatureHash());
            HttpResponse response = owner.httpClient.execute(get);

            accessToken = owner.syncHelper.handleAuthResponse(owner.httpClient, response);
        } catch (Throwable err) {
            owner.reportError(err);
            error = err;
        }
        return accessToken;
    }
    protected void onTokenResult(String result) {
        Logger.log("AUTH", "Done, now doing task : ");
        if (owner.callback != null) {
            if (result != null)
                owner.callback.onSuccess(owner.httpClient, result);
            else {
                // A null result with no caught exception still reaches onError, through a generic
                // exception.
                if (error == null)
                    error = new Exception("Facebook authorisation failed");
                owner.callback.onError(error);
            }
        }
    }

}
