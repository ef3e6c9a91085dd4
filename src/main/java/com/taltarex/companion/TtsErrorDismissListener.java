/*
 * Ok-button listener for the alert shown when speech is unavailable. It dismisses the dialog
 * passed to onClick.
 */
package com.taltarex.companion;

import android.content.DialogInterface;

class TtsErrorDismissListener implements DialogInterface.OnClickListener {

    final RunScreenServiceCallbacks owner;

    TtsErrorDismissListener(RunScreenServiceCallbacks owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

}
