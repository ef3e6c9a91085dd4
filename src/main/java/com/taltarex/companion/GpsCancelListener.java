/*
 * Handles a cancelled GPS dialog, for example when the user dismisses it, by logging the cancel
 * and asking the run screen to confirm disabling GPS.
 */
package com.taltarex.companion;

import android.content.DialogInterface;

import com.taltarex.util.RemoteLogger;

class GpsCancelListener implements DialogInterface.OnCancelListener {

    final RunScreen screen;

    GpsCancelListener(RunScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        RemoteLogger.log("SCREEN", "GPS cancel");
        screen.confirmDisableGps();
    }

}
