/*
 * Hands each GPS status change to the run service's handler as a GpsStatusRunnable, so onGpsEvent
 * runs on that handler's thread.
 */
package com.taltarex.companion;

import android.location.GpsStatus;

class GpsStatusListener implements GpsStatus.Listener {
    final RunService service;

    GpsStatusListener(RunService service) {
        this.service = service;
    }

    @Override
    public void onGpsStatusChanged(int status) {
        service.handler.post(new GpsStatusRunnable(this, status));
    }
}
