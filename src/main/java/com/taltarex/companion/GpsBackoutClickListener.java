/*
 * Handles a GPS dialog button by logging "GPS backout" and asking the run screen to confirm that
 * GPS should be disabled.
 */
package com.taltarex.companion;

import android.content.DialogInterface;

import com.taltarex.util.RemoteLogger;

class GpsBackoutClickListener implements DialogInterface.OnClickListener {

    final RunScreen screen;

    GpsBackoutClickListener(RunScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialog, int arg1) {
        RemoteLogger.log("SCREEN", "GPS backout");
        screen.confirmDisableGps();
    }

}
