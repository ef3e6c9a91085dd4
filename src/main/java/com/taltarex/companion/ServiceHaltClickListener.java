/*
 * Dialog button listener that aborts the run through the screen's runService when clicked.
 */
package com.taltarex.companion;

import android.content.DialogInterface;

class ServiceHaltClickListener implements DialogInterface.OnClickListener {

    final RunScreen screen;

    ServiceHaltClickListener(RunScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        screen.runService.abort();
    }

}
