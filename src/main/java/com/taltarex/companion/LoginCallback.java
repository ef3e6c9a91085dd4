/*
 * Facebook login callback that passes the access token of a successful login to its
 * FacebookLoginHelper through deliverToken. Cancel and error have empty bodies, so in those cases
 * the listener is never called.
 */
package com.taltarex.companion;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

class LoginCallback implements FacebookCallback<LoginResult> {
    final FacebookLoginHelper owner;

    LoginCallback(FacebookLoginHelper owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        handleResult(loginResult);
    }

    public void handleResult(LoginResult loginResult) {
        owner.deliverToken(loginResult.getAccessToken());
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onError(FacebookException error) {

    }
}
