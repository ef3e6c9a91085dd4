/*
 * Handles the "No" answer in the disable-GPS confirmation by logging it and showing the GPS dialog
 * again, so the wait for a fix goes on.
 */
package com.taltarex.companion;

import android.content.DialogInterface;

import com.taltarex.util.RemoteLogger;

class GpsCancelNoListener implements DialogInterface.OnClickListener {

    final RunScreen screen;

    GpsCancelNoListener(RunScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialog, int arg1) {
        RemoteLogger.log("SCREEN", "GPS cancel: NO");
        screen.showGpsDialog();
    }

}
