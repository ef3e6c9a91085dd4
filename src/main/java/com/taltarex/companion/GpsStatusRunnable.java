/*
 * Delivers one GPS status code to the run service and logs any Throwable remotely, instead of
 * letting it propagate out of the handler's message loop.
 */
package com.taltarex.companion;

import com.taltarex.util.RemoteLogger;

class GpsStatusRunnable implements Runnable {
    final GpsStatusListener listener;
    final int status;

    GpsStatusRunnable(GpsStatusListener listener, int status) {
        this.listener = listener;
        this.status = status;
    }

    @Override
    public void run() {
        try {
            listener.service.onGpsEvent(status);
        } catch (Throwable e) {
            RemoteLogger.logDetailed("GPS", "GPS Exception", e);
        }
    }
}
