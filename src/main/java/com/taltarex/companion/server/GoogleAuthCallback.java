/*
 * Closes a Google sign-in on the account list. The progress indicator is dismissed in both cases;
 * then views are updated on success, or on error an "Auth Failed" dialog is shown and the stack
 * trace printed.
 */
package com.taltarex.companion.server;

import android.app.AlertDialog;

import org.apache.http.impl.client.DefaultHttpClient;

class GoogleAuthCallback implements ResponseCallback {
    final AccountList accountList;

    GoogleAuthCallback(AccountList accountList) {
        this.accountList = accountList;
    }

    @Override
    public void onSuccess (DefaultHttpClient client, String result) {
        accountList.dismissProgress();
        accountList.updateViews();
    }

    @Override
    public void onError (Throwable error) {
        accountList.dismissProgress();
        try {
            new AlertDialog.Builder(accountList)
                    .setTitle("Auth Failed")
                    .setMessage(error.getMessage())
                    .show();
        } catch (Exception ex) {
            // Ignore - perhaps have left the activity or it went away.
        }
        error.printStackTrace();
    }
}
