/*
 * Dialog button listener that starts the run screen's location permission check when clicked.
 */
package com.taltarex.companion;

import android.content.DialogInterface;

class StopRunClickListener implements DialogInterface.OnClickListener {
    final RunScreen screen;
    StopRunClickListener(RunScreen screen) {
        this.screen = screen;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        screen.checkLocationPermission();
    }
}
