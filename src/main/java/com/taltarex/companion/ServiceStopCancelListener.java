/*
 * Dialog cancel listener that aborts the run through the screen's runService when the dialog is
 * cancelled.
 */
package com.taltarex.companion;

import android.content.DialogInterface;

class ServiceStopCancelListener implements DialogInterface.OnCancelListener {

    final RunScreen screen;

    ServiceStopCancelListener(RunScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        screen.runService.abort();
    }

}
