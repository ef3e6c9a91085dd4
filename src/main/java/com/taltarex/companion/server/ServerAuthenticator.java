/*
 * Signs the app in to the sync server and leaves the session cookies in its own DefaultHttpClient.
 * A stored RunToken is reused when present. Otherwise authorizeGoogle runs an account-manager
 * chain (TokenExpireCallback, then TokenFetchCallback, then CookieFetchTask), and
 * authorizeFacebook runs FacebookTokenTask; each path ends in the ResponseCallback. Built from an
 * Activity, the work is asynchronous and errors are posted to a Handler; built from any other
 * Context, the token and cookie steps run on the calling thread.
 */
package com.taltarex.companion.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.taltarex.companion.sync.SyncHelper;
import com.taltarex.util.BackgroundTask;
import com.taltarex.util.Logger;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;

public class ServerAuthenticator
{
    /**
     * Decides the threading of each step: background tasks and Handler posts when true, inline
     * calls when false.
     */
    private boolean hasActivity = false;
    /**
     * Created only for an Activity and bound to the constructing thread's Looper, otherwise null;
     * reportError and fetchAuthToken use it only when hasActivity is true.
     */
    Handler handler;


    final AccountManager accountManager;
	final ResponseCallback callback;
	final SyncHelper syncHelper;
	final Context context;
    private Activity activity;

    public static final ResponseCallback DEFAULT_CALLBACK = new NoOpAuthCallback();


    /**
     * Holds the RunToken and RunUser cookies, so requests sent through it after sign-in carry the
     * session.
     */
    final DefaultHttpClient httpClient = new DefaultHttpClient();

	public ServerAuthenticator(final Context context, final ResponseCallback callback)
	{
        if (context instanceof Activity) {
            hasActivity = true;
            activity = (Activity)context;
            handler = new Handler();
        }
		this.context = context;
		syncHelper = new SyncHelper(context);
		this.callback = callback;

        accountManager = AccountManager.get(context.getApplicationContext());
		httpClient.getParams().setParameter("http.useragent", "gzip");
	}

    public boolean authorizeDefaultAccount() {
        Logger.log("PUBLISH", "Authorising");
        final String account = syncHelper.getAuthAccount();
        return authorizeAccountName(account);
    }

    /**
     * With a stored token, onSuccess receives the account name, not a token, and true is returned.
     * Otherwise nothing is called, and false tells the caller to start a full login.
     */
    public boolean authorizeAccountName(final String accountName) {
        Logger.log("PUBLISH", "Authorising as " + ( accountName == null ? " <unknown>" : accountName ));
        if (accountName != null && loadRunToken(accountName)) {
            callback.onSuccess(httpClient, accountName);
            return true;
        }
        return false;
    }

    /**
     * Preloads any stored cookies before a fresh login; both callers ignore its result.
     */
    private boolean authorizeSavedAccount() {
        Logger.log("PUBLISH", "Authorising");
        final String account = syncHelper.getAuthAccount();
        Logger.log("PUBLISH", "Authorising as " + ( account == null ? " <unknown>" : account ));
        return account != null && loadRunToken(account);
    }

	/**
	 * Returns true only when a RunToken is stored; RunUser falls back to "" when absent.
	 */
	public boolean loadRunToken(final String accountName)
	{
		try	{
			final SharedPreferences prefs = syncHelper.getAccountPrefs(accountName);
			String savedToken = prefs.getString("RunToken", null);
			if (savedToken != null) {
                Logger.log("AUTH", "Already got token");
				addCookie(httpClient, "RunToken", savedToken);
				addCookie(httpClient, "RunUser", prefs.getString("RunUser", ""));
                Logger.log("AUTH", prefs.getString("RunUser", ""));
                return true;
            }
		} catch (Throwable err)	{
			reportError(err);
		}
		return false;
	}
	
	public void authorizeFacebook(String facebookId, String facebookToken)
	{
		try {

            authorizeSavedAccount();
            Logger.log("PUBLISH", "Authorising Facebook, server side.");

			new FacebookTokenTask(this, facebookId, facebookToken).execute();
		}
		catch (Throwable err)
		{
            Logger.log("AUTH", err);
			reportError(err);
		}

	}

	public void authorizeGoogle(Account account) {
		try	{
            authorizeSavedAccount();
            Logger.log("PUBLISH", "Getting auth token");
			fetchAuthToken(account, new TokenExpireCallback(this, this, account));
		} catch (Throwable err)	{
            Logger.log("AUTH", err);
            reportError(err);
		}
	}
	
	/**
	 * Cookies are scoped to the sync host and the root path, so they go with every request to it.
	 */
	private void addCookie(DefaultHttpClient client, String name, String value)	{
		BasicClientCookie cookie = new BasicClientCookie(name, value);
		cookie.setDomain("sync.example");
		cookie.setPath("/");
		client.getCookieStore().addCookie(cookie);
	}

	/**
	 * Without an Activity the callback runs on the current thread; with one it is posted to the
	 * Handler.
	 */
	void reportError(final Throwable err)	{
        Logger.log("AUTH", err);
        if (!hasActivity)
            callback.onError(err);
        else
            handler.post(new AuthErrorReporter(this, err));
    }

	void fetchAuthToken(final Account acct, AccountManagerCallback<Bundle> cb) {
		Logger.log("AUTH", "Getting token");
		try {
            // Without an Activity, getAuthToken is called with notifyAuthFailure false, and cb
            // runs at once on the returned future, so its getResult blocks this thread. With an
            // Activity, the account manager may prompt through it and then calls cb on the
            // Handler.
            if (!hasActivity) {
                Logger.log("AUTH", "Getting token1");
                cb.run(accountManager.getAuthToken(acct, "ah", false, null, null));
            } else {
                 Logger.log("AUTH", "Getting token2");
                 accountManager.getAuthToken(acct, "ah", null, activity, cb, handler);
            }
        }
		catch (Throwable err) {
			Logger.log("AUTH", "Getting token failed", err);
            reportError(err);
		}
	}	

    /**
     * The same task either way: it runs inline without an Activity and is started in the
     * background with one. auth supplies the client that makes the request.
     */
    protected void fetchCookie(final String token, ServerAuthenticator auth, final Account account) {
        BackgroundTask task;
		Logger.log("AUTH", "Getting Cookie");
        if (!hasActivity) {
            task = new CookieFetchTask (this, token, auth, account);
            task.run();
        }
        else {
            task = new CookieFetchTask(this, token, auth, account);
            task.start();
        }
	}
}
