/*
 * Dialog click listener with an empty handler; choosing it triggers no finish, tracking or service
 * call.
 */
package com.taltarex.companion;

import android.content.DialogInterface;

class DismissFinishListener implements DialogInterface.OnClickListener {
    final RunScreenButtonListener owner;

    DismissFinishListener(RunScreenButtonListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
