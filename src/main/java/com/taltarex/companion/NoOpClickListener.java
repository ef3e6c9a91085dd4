/*
 * Dialog button listener with an empty onClick, so the button does nothing beyond the dialog's own
 * dismissal.
 */
package com.taltarex.companion;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {

    final RunScreen screen;

    NoOpClickListener(RunScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialog, int arg1) {

    }

}
