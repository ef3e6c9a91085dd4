/*
 * Second step of the Google login: reads the fresh token from the account-manager result and
 * passes it, with the same account, to the owner's fetchCookie, which exchanges it for the sync
 * server's run token. Exceptions from getResult, such as a cancelled or failed request, are logged
 * and sent to reportError.
 */
package com.taltarex.companion.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;

import com.taltarex.util.Logger;

class TokenFetchCallback implements AccountManagerCallback<Bundle> {
    final ServerAuthenticator owner;
    private final ServerAuthenticator auth;
    private final Account account;

    TokenFetchCallback(ServerAuthenticator serverAuthenticator, ServerAuthenticator auth, Account account) {
        owner = serverAuthenticator;

        this.auth = auth;
        this.account = account;
    }

    @Override
    public void run(AccountManagerFuture<Bundle> future) {
        Logger.log("AUTH", "Got real token, using");
        try {
            String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
            Logger.log("PUBLISH", "Got token");
            Logger.log("AUTH", "Getting auth token");
            owner.fetchCookie(token, auth, account);
        } catch (Throwable err) {
            Logger.log("AUTH", err.getMessage(), err);
            owner.reportError(err);
        }
    }
}
