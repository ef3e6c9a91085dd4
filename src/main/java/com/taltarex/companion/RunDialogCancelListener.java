/*
 * Reacts to a cancelled run dialog by marking the GPS dialog as pending and showing it again, so
 * cancelling does not end the wait for GPS.
 */
package com.taltarex.companion;

import android.content.DialogInterface;

class RunDialogCancelListener implements DialogInterface.OnCancelListener {

    final RunScreen screen;

    RunDialogCancelListener(RunScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        screen.gpsDialogPending = true;
        screen.showGpsDialog();
    }

}
