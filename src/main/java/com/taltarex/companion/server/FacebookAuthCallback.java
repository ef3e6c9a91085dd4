/*
 * Ends the server-side Facebook login started by FacebookUserCallback. In both cases the progress
 * indicator on the parent's account list is dismissed; then views are refreshed on success, or an
 * "Auth Failed" dialog with the error message is shown.
 */
package com.taltarex.companion.server;

import android.app.AlertDialog;

import org.apache.http.impl.client.DefaultHttpClient;

class FacebookAuthCallback implements ResponseCallback {
    final FacebookUserCallback parent;

    FacebookAuthCallback(FacebookUserCallback facebookUserCallback) {
        parent = facebookUserCallback;
    }

    @Override
    public void onSuccess(DefaultHttpClient client, String response) {
        parent.accountList.dismissProgress();
        parent.accountList.refreshViews();
    }

    @Override
    public void onError(Throwable e) {
        parent.accountList.dismissProgress();
        new AlertDialog.Builder(parent.accountList)
                .setTitle("Auth Failed")
                .setMessage(e.getMessage())
                .show();
    }
}
