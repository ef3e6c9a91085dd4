/*
 * Handles the "Yes" answer in the disable-GPS confirmation by clearing the screen's gpsEnabled
 * flag and then starting the run.
 */
package com.taltarex.companion;

import android.content.DialogInterface;

import com.taltarex.util.RemoteLogger;

class GpsCancelYesListener implements DialogInterface.OnClickListener {

    final RunScreen screen;

    GpsCancelYesListener(RunScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialog, int arg1) {
        RemoteLogger.log("SCREEN", "GPS cancel: YES");
        // Cleared before startRun so that the flag already reads false when the run begins.
        screen.gpsEnabled = false;
        screen.runService.startRun();
    }

}
