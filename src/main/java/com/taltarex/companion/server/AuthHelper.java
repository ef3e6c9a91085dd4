/*
 * Signs the app in to the sync server over one DefaultHttpClient, and reports the outcome to a
 * SyncCallback as that client plus the name returned by SyncHelper.handleAuthResponse.
 * restoreSession loads a saved RunToken and RunUser from the account's preferences as cookies, and
 * authorizeAs and authorizeCurrent succeed synchronously only when that works. authorizeFacebook
 * sends the Facebook id and token in a background request. authorizeGoogle fetches an account
 * token twice, invalidating the first, and fetchCookie then exchanges the fresh token for a
 * session through a login request followed by the continue URL. Built with an Activity, token
 * requests may show system prompts and errors are posted to a Handler made on the constructing
 * thread; otherwise errors are reported directly.
 */
package com.taltarex.companion.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.taltarex.companion.sync.SyncHelper;
import com.taltarex.util.BackgroundStringTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.CoreProtocolPNames;

import java.net.URLEncoder;

import static com.taltarex.util.RemoteLogger.log;
import static com.taltarex.util.RemoteLogger.logDetailed;
import static com.taltarex.util.RemoteLogger.logException;

public class AuthHelper {
    /**
     * Shared callback that ignores both outcomes, for callers that need no result.
     */
    public static final SyncCallback defaultCallback = new NoOpAuthCallback();
    /**
     * One client per helper: cookies from restoreSession and from the login responses gather in
     * its cookie store, and callbacks receive this same client, so later requests carry the
     * session.
     */
    final DefaultHttpClient httpClient = new DefaultHttpClient();

    final Context context;
    final SyncHelper syncHelper;
    final SyncCallback callback;
    final AccountManager accountManager;


    /**
     * Set only when the context is an Activity; getAuthToken can then start its prompts from it,
     * and errors go through handler.
     */
    private boolean hasActivity = false;
    private Activity activity;

    /**
     * Made with the no-argument constructor, so it posts to the looper of the thread that built
     * this helper; it stays null when the context is not an Activity.
     */
    Handler handler;

    public AuthHelper(Context context, SyncCallback callback) {
        if (context instanceof Activity) {
            hasActivity = true;
            activity = (Activity) context;
            handler = new Handler();
        }

        this.context = context;
        syncHelper = new SyncHelper(context);
        this.callback = callback;
        // Taken from the application context, so the manager does not hold on to an Activity.
        accountManager = AccountManager.get(context.getApplicationContext());
        httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "gzip");
    }

    public boolean authorizeCurrent() {
        log("PUBLISH", "Authorising");
        String currentAccount = syncHelper.getCurrentAccount();
        return authorizeAs(currentAccount);
    }

    /**
     * Returns true and calls onSuccess synchronously when a saved token is restored; otherwise it
     * returns false without calling the callback, so the caller must start a sign-in itself. A
     * null account name returns false without reading preferences.
     */
    public boolean authorizeAs(String currentAccount) {
        log("PUBLISH", "Authorising as " + (currentAccount == null ? " <unknown>" : currentAccount));
        if (currentAccount != null && restoreSession(currentAccount)) {
            callback.onSuccess(httpClient, currentAccount);
            return true;
        }
        return false;
    }

    /**
     * Same check as authorizeAs, without the callback; both sign-in flows call it first for its
     * effect of loading any saved session cookies into httpClient.
     */
    private boolean canAuthorize() {
        log("PUBLISH", "Authorising");
        String currentAccount = syncHelper.getCurrentAccount();
        log("PUBLISH", "Authorising as " + (currentAccount == null ? " <unknown>" : currentAccount));
        if (currentAccount != null && restoreSession(currentAccount))
            return true;

        return false;
    }

    /**
     * Adds the saved session as cookies and returns true, or returns false when no "RunToken" is
     * stored. For example, prefs holding RunToken "t" but no RunUser add the cookies RunToken=t
     * and RunUser with an empty value. An exception is passed to reportError, so the callback gets
     * onError as well as the false return.
     */
    public boolean restoreSession(String currentAccount) {
        try {
            SharedPreferences prefs = syncHelper.getAccountPrefs(currentAccount);
            String savedToken = prefs.getString("RunToken", null);

            if (savedToken != null) {
                log("AUTH", "Already got token");
                addCookie(httpClient, "RunToken", savedToken);
                addCookie(httpClient, "RunUser", prefs.getString("RunUser", ""));
                log("AUTH", "Using stored token for " + prefs.getString("RunUser", ""));
            } else {
                return false;
            }
        } catch (Throwable t) {
            reportError(t);
            return false;
        }

        return true;
    }

    /**
     * Sends the Facebook id and access token to the server in an AsyncTask: the request runs off
     * the main thread, and onPostExecute delivers the outcome to callback on the main thread. A
     * failure while starting the task goes to reportError.
     */
    public void authorizeFacebook(final String facebookId, final String accessToken) {
        try {
            canAuthorize();
            log("PUBLISH", "Authorising Facebook, server side.");

            new AsyncTask<String, Object, String>() {

                // Holds the exception from the background request so the callback gets the real
                // cause instead of the generic message.
                private Throwable error = null;

                @Override
                protected String doInBackground(String... params) {
                    return fetchAuthResponse(params);
                }

                @Override
                protected void onPostExecute(String result) {
                    onAuthResult(result);
                }

                protected String fetchAuthResponse(String... params) {

                    try {
                        HttpGet httpGet = new HttpGet(ServerConfig.url("https://sync.example/Sync?op=AUTH_FB"
                                + "&id=" + facebookId+
                                "&token=" + accessToken +
                                "&secret=" + syncHelper.getSignatureHash() +
                                "&amregister="+false));

                        HttpResponse response = httpClient.execute(httpGet);

                        // A null return counts as failure in onAuthResult; a non-null one is
                        // passed to onSuccess as the account name.
                        return syncHelper.handleAuthResponse(httpClient, response);
                    } catch (Throwable t) {
                        logException("AUTH", t);
                        error = t;
                        return null;
                    }
                }

                protected void onAuthResult(String result) {
                    log("AUTH", "Done, now doing task : ");
                    // With a null callback the outcome is dropped; otherwise each path calls
                    // exactly one of onSuccess or onError.
                    if (callback != null) {
                        if (result != null)
                            callback.onSuccess(httpClient, result);
                        else {
                            if (error == null)
                                error = new Exception("Facebook authorisation failed");
                            callback.onError(error);
                        }
                    }
                }

            }.execute();
        } catch (Throwable t) {
            logException("AUTH", t);
            reportError(t);
        }
    }

    /**
     * Gets a Google auth token for the account, invalidates it, gets another and hands that one to
     * fetchCookie. Each step catches its own failures and passes them to reportError, so the
     * caller learns of them only through the callback.
     */
    public void authorizeGoogle(final Account account) {
        try {
            canAuthorize();

            log("PUBLISH", "Getting auth token");
            fetchAuthToken(account, new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> future) {
                    log("AUTH", "Got token, expiring");
                    try {
                        String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                        log("PUBLISH", "Expiring token");
                        // drop the cached token, then request a fresh one
                        accountManager.invalidateAuthToken("com.google", token);

                        // This request no longer finds the invalidated token in the cache, so the
                        // account's authenticator is asked again.
                        fetchAuthToken(account, new AccountManagerCallback<Bundle>() {
                            @Override
                            public void run(AccountManagerFuture<Bundle> future) {
                                log("AUTH", "Got real token, using");
                                try {
                                    String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                                    log("PUBLISH", "Got token");

                                    log("AUTH", "Getting auth token");

                                    fetchCookie(token, AuthHelper.this, account);


                                } catch (Throwable t) {
                                    logDetailed("AUTH",  t.getMessage(), t);
                                    reportError(t);
                                }
                            }
                        });

                    } catch (Throwable t) {
                        reportError(t);
                        logDetailed("AUTH", t.getMessage(), t);
                    }
                }
            });
        } catch (Throwable t) {
            logException("AUTH", t);
            reportError(t);
        }
    }

    /**
     * Scopes the cookie to the configured server domain with path "/", so it goes with every
     * request to that domain.
     */
    private void addCookie(DefaultHttpClient httpClient, String key, String value) {
        BasicClientCookie cookie = new BasicClientCookie(key, value);
        cookie.setDomain(ServerConfig.cookieDomain());
        cookie.setPath("/");
        httpClient.getCookieStore().addCookie(cookie);
    }

    /**
     * With an Activity the error is posted to handler, so onError runs on the thread that built
     * the helper; without one, onError runs at once on the calling thread.
     */
    private void reportError(final Throwable t) {
        logException("AUTH", t);
        if (!hasActivity) {
            callback.onError(t);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(t);
                }
            });


        }
    }

    /**
     * Requests a token of type "ah" and hands the result to the callback. Without an Activity it
     * uses the blocking form with notifyAuthFailure false and runs the callback inline, where
     * future.getResult() waits for the token, so that path must not run on the main thread. With
     * an Activity the system may show its own sign-in or consent screen, and the callback runs on
     * handler.
     */
    private void fetchAuthToken(Account account, AccountManagerCallback<Bundle> callback) {
        log("AUTH", "Getting token");

        try {
            if (!hasActivity) {
                log("AUTH", "Getting token1");

                AccountManagerFuture<Bundle> future = accountManager.getAuthToken(account, "ah", false, null /* callback */, null /* handler */);
                callback.run(future);
            } else {
                log("AUTH", "Getting token2");
                accountManager.getAuthToken(account, "ah", null, activity, callback, handler);

            }
        } catch (Throwable t) {
            logDetailed("AUTH", "Getting token failed", t);
            reportError(t);
        }
    }

    /**
     * Turns a Google token into a server session with two GETs on the shared client: first the
     * login URL, with the continue URL percent-encoded and the token appended as "auth", then the
     * continue URL itself, whose response SyncHelper.handleAuthResponse reads. The continue URL
     * carries the signature hash as "secret" and "amregister=false". The two branches have the
     * same body and differ only in calling run() or start() on the task, so a change to the
     * request logic belongs in both.
     */
    protected void fetchCookie(final String token, final AuthHelper authHelper, final Account account) {
        log("AUTH", "Getting Cookie");


        if(!hasActivity) {
          new BackgroundStringTask(handler) {

                // Set once onError has reported a failure, so onResult does not report it again.
                private boolean reported = false;

                @Override
                public String computeResult() {
                    log("AUTH", "Running executeInBackGround task");
                    try {
                        log("AUTH", "Executing get Cookie for token");

                        // With redirect handling on, the status checked below is that of the last
                        // response after any redirects.
                        authHelper.httpClient.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, true);

                        String continueURL = ServerConfig.url("https://sync.example/Sync?op=GET_TOKEN") +
                                "&secret=" + new SyncHelper(context).getSignatureHash() +
                                "&amregister="+false;

                        HttpGet httpGet = new HttpGet(ServerConfig.url("https://sync.example/_ah/login?continue=") +
                                URLEncoder.encode(continueURL, "UTF-8")
                                + "&auth=" + token);
                        HttpResponse res = authHelper.httpClient.execute(httpGet);
                        // A non-200 status ends the exchange before the continue request; the
                        // entity is consumed so the client's connection is released for reuse.
                        if (res.getStatusLine().getStatusCode() != 200) {
                            log("AUTH", res.getStatusLine().getReasonPhrase());
                            this.onError(new Exception("Authentication failed: "+
                            res.getStatusLine().getReasonPhrase()));
                            res.getEntity().consumeContent();
                            return null;
                        }
                        log("AUTH", "Authentication successful: " + res.getStatusLine().getReasonPhrase());
                        res.getEntity().consumeContent();

                        // Runs only after the login returned 200, so it carries whatever cookies
                        // that exchange set.
                        HttpGet get = new HttpGet(continueURL);
                        HttpResponse response = authHelper.httpClient.execute(get);
                        String retVal = syncHelper.handleAuthResponse(httpClient, response);
                        response.getEntity().consumeContent();
                        return retVal;

                    } catch (Throwable t) {
                        // Any exception, including one from the percent-encoding or from
                        // handleAuthResponse, ends in onError and a null result.
                        this.onError(t);
                    } finally {
                        authHelper.httpClient.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, true);

                    }
                    return null;
                }

                @Override
                public void onResult(String result) {
                    log("AUTH", "Done, now doing task : ");
                    if (callback != null) {
                        // A null result not already reported by onError becomes a generic failure.
                        if (result != null)
                            callback.onSuccess(authHelper.httpClient, result);
                        else if (!reported) {
                            callback.onError(new Exception("Authorisation was not successful."));
                        }
                    }
                }

                @Override
                public void onError(Throwable t) {
                    reported = true;
                    reportError(t);
                }

            }.run();

        }


        else

        {

            // Activity branch: the same exchange, started with start() instead of run().
            new BackgroundStringTask(handler) {

                // Keeps onResult from reporting a failure that onError has already reported.
                private boolean reported = false;

                @Override
                public String computeResult() {
                    log("AUTH", "Running executeInBackGround task");
                    try {
                        log("AUTH", "Executing get Cookie for token");

                        authHelper.httpClient.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, true);

                        String continueURL = ServerConfig.url("https://sync.example/Sync?op=GET_TOKEN") +
                                "&secret=" + new SyncHelper(context).getSignatureHash() +
                                "&amregister="+false;

                        HttpGet httpGet = new HttpGet(ServerConfig.url("https://sync.example/_ah/login?continue=") +
                                URLEncoder.encode(continueURL, "UTF-8")
                                + "&auth=" + token);
                        HttpResponse res = authHelper.httpClient.execute(httpGet);
                        // Same non-200 handling as the other branch: report the error, release the
                        // entity and return null.
                        if (res.getStatusLine().getStatusCode() != 200) {
                            log("AUTH", res.getStatusLine().getReasonPhrase());
                            this.onError(new Exception("Authentication failed: "+
                                    res.getStatusLine().getReasonPhrase()));
                            res.getEntity().consumeContent();
                            return null;
                        }
                        log("AUTH", "Authentication successful: " + res.getStatusLine().getReasonPhrase());
                        res.getEntity().consumeContent();

                        HttpGet get = new HttpGet(continueURL);
                        HttpResponse response = authHelper.httpClient.execute(get);
                        String retVal = syncHelper.handleAuthResponse(httpClient, response);
                        response.getEntity().consumeContent();
                        return retVal;

                    } catch (Throwable t) {
                        this.onError(t);
                    } finally {
                        authHelper.httpClient.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, true);

                    }
                    return null;
                }

                @Override
                public void onResult(String result) {
                    log("AUTH", "Done, now doing task : ");
                    if (callback != null) {
                        // As in the other branch, a null result becomes a generic error only when
                        // onError has not already run.
                        if (result != null)
                            callback.onSuccess(authHelper.httpClient, result);
                        else if (!reported) {
                            callback.onError(new Exception("Authorisation was not successful."));
                        }
                    }
                }

                @Override
                public void onError(Throwable t) {
                    reported = true;
                    reportError(t);
                }

            }.start();



        }

    }


}
