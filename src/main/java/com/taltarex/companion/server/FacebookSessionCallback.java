/*
 * Reacts to Facebook session changes for the account list. An exception clears the session's token
 * information. An open session then triggers retryPendingPermissions when its token was just
 * updated, and checkFacebookPermissions otherwise.
 */
package com.taltarex.companion.server;

import com.facebook.Session;
import com.facebook.SessionState;

class FacebookSessionCallback implements Session.StatusCallback {
    final AccountList list;

    FacebookSessionCallback(AccountList accountList) {
        this.list = accountList;
    }

    @Override
    public void call (Session session, SessionState state, Exception exception) {
        if (exception != null) {
            session.closeAndClearTokenInformation();
        }

        if (session != null && session.isOpened()) {
            if (state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
                list.retryPendingPermissions();
            }
            else {
                list.checkFacebookPermissions();
            }
        }
    }

}
