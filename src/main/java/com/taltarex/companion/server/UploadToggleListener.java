/*
 * Switch handler for uploads: turning it on marks publishRequested and connects Facebook, and
 * turning it off sets the auto-post action to NEVER.
 */
package com.taltarex.companion.server;

import android.widget.CompoundButton;

import com.taltarex.companion.sync.SyncHelper;

class UploadToggleListener implements CompoundButton.OnCheckedChangeListener {
    final AccountList list;

    UploadToggleListener(AccountList accountList) {
        this.list = accountList;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            // Set before connectFacebook so that FacebookUserCallback skips its server login.
            list.publishRequested = true;
            list.connectFacebook();
        }
        else {
            list.syncHelper.setAutoPostAction(SyncHelper.UploadAction.NEVER);
        }
    }
}
