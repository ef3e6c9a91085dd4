/*
 * Reacts to a run dialog button by marking the GPS dialog as pending and showing it again, in the
 * same way a cancel does.
 */
package com.taltarex.companion;

import android.content.DialogInterface;

class RunDialogConfirmCancelListener implements DialogInterface.OnClickListener {

    final RunScreen screen;

    RunDialogConfirmCancelListener(RunScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        screen.gpsDialogPending = true;
        screen.showGpsDialog();
    }

}
