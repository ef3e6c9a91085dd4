/*
 * Exchanges an account-manager token for the sync server's run token in the background.
 * runInBackground calls the server login page with the token and a continue address, hands a 200
 * reply to SyncHelper.handleAuthResponse and returns its value. onResult then tells the owner's
 * callback of success with the client, or of failure when the value is null. Errors are routed
 * through the owner's reportError.
 */
package com.taltarex.companion.server;

import android.accounts.Account;

import com.taltarex.companion.sync.SyncHelper;
import com.taltarex.util.BackgroundTask;
import com.taltarex.util.Logger;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

class CookieFetchTask extends BackgroundTask
{
    final ServerAuthenticator owner;
    final String token;
    /**
     * Supplies the HTTP client that sends the request; when called from authorizeGoogle it is the
     * same instance as owner.
     */
    final ServerAuthenticator auth;
    final Account account;


    public CookieFetchTask(ServerAuthenticator serverAuthenticator, String token, ServerAuthenticator auth, Account account)
    {
        super(serverAuthenticator.handler);
        owner = serverAuthenticator;

        this.token = token;
        this.auth = auth;
        this.account = account;
    }

    @Override
    public void onError(final Throwable err)	{
        owner.reportError(err);
    }

    @Override
    public String runInBackground() {
        String runToken = null;
        Logger.log("AUTH", "Running executeInBackGround task");
        try {
            Logger.log("AUTH", "Executing get Cookie for token");
            // Redirects are followed so that the login reply leads on to the continue address.
            auth.httpClient.getParams().setBooleanParameter("http.protocol.handle-redirects", true);
            String contUrl = "https://sync.example/Sync?op=GET_TOKEN&secret=" + new SyncHelper(owner.context).getSignatureHash();
            // The continue address is URL-encoded, so its "?" and "&" become %3F and %26 and are
            // not read as parameters of the login address.
            HttpGet getCookie = new HttpGet("https://sync.example/_ah/login?continue=" + URLEncoder.encode(contUrl, "UTF-8") + "&auth=" + token);
            HttpResponse response = auth.httpClient.execute(getCookie);

            if (response.getStatusLine().getStatusCode()==200) {
                Logger.log("AUTH", "Authentication successful: " + response.getStatusLine().getReasonPhrase());
                runToken = owner.syncHelper.handleAuthResponse(owner.httpClient, response);
                // Consuming the entity releases the connection for later requests on the same
                // client.
                response.getEntity().consumeContent();
            } else	{
                Logger.log("AUTH", response.getStatusLine().getReasonPhrase());
                onError(new Exception("Authentication failed: " + response.getStatusLine().getReasonPhrase()));
                response.getEntity().consumeContent();
            }
        } catch (Throwable err) {
            onError(err);
            runToken = null;
        } finally {
            auth.httpClient.getParams().setBooleanParameter("http.protocol.handle-redirects", true);
        }
        return runToken;
    }

    @Override
    public void onResult(final String result) {
        Logger.log("AUTH", "Done, now doing task : ");
        if (owner.callback != null) {
            if (result != null)
                owner.callback.onSuccess(auth.httpClient, result);
            else
                owner.callback.onError(new Exception("Authorisation was not successful."));
        }
    }
}
