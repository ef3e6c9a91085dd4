package com.taltarex.companion;

import android.content.DialogInterface;

class TtsErrorDismissListener implements DialogInterface.OnClickListener {

    final RunScreenServiceCallbacks owner;

    TtsErrorDismissListener(RunScreenServiceCallbacks owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        // Ok only closes the dialog.
        arg0.dismiss();
    }

}
