/*
 * First step of the Google login. It takes the token the account manager returns and invalidates
 * it for the "com.google" account type, so a cached token is not reused. It then asks for a token
 * again, with TokenFetchCallback as the next step. Any failure, including one from getResult, goes
 * to reportError.
 */
package com.taltarex.companion.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;

import com.taltarex.util.Logger;

class TokenExpireCallback implements AccountManagerCallback<Bundle> {
    final ServerAuthenticator owner;
    private final ServerAuthenticator auth;
    private final Account account;

    TokenExpireCallback(ServerAuthenticator serverAuthenticator, ServerAuthenticator auth, Account account) {
        owner = serverAuthenticator;

        this.auth = auth;
        this.account = account;
    }

    @Override
    public void run (AccountManagerFuture<Bundle> future) {
        Logger.log("AUTH", "Got token, expiring");
        try {
            String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
            Logger.log("PUBLISH", "Expiring token");
            owner.accountManager.invalidateAuthToken("com.google", token);
            owner.fetchAuthToken(account, new TokenFetchCallback(owner, auth, account));
        } catch (Throwable err) {
            owner.reportError(err);
            Logger.log("AUTH", err.getMessage(), err);
        }
    }
}
