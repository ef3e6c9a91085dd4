/*
 * Dialog click handler that turns the tapped row into a Google authorisation of the matching
 * account.
 */
package com.taltarex.companion.server;

import android.accounts.Account;
import android.content.DialogInterface;

class AccountPickerListener implements DialogInterface.OnClickListener {
    final AccountList accountList;
    final Account[] accounts;

    AccountPickerListener(AccountList accountList, Account[] accountsList) {
        this.accountList = accountList;
        this.accounts = accountsList;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // i is the row index, so accounts must be in the same order as the rows shown.
        accountList.authorizeGoogle(accounts[i]);
    }
}
