/*
 * Connects the run screen to the run service. On connect it takes the service from the binder,
 * attaches the screen's status listener, display controller and heart-rate listener, shows the
 * heart-rate views if a monitor is already connected, and then applies the current status. On
 * disconnect it clears the screen's runService.
 */
package com.taltarex.companion;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.taltarex.util.RemoteLogger;

class RunServiceConnection implements ServiceConnection {

    final RunScreen screen;

    RunServiceConnection(RunScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        RemoteLogger.log("SCREEN", "Service disconnected");
        // Cleared so that listeners which check runService for null, such as the volume listeners,
        // skip the service.
        screen.runService = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        RemoteLogger.log("SCREEN", "Service connected");
        // The cast requires the binder to be a RunServiceBinder and throws ClassCastException
        // otherwise.
        RunServiceBinder binder = (RunServiceBinder) service;
        screen.runService = binder.getService();
        screen.runService.setStatusListener(screen.statusListener);
        screen.runService.setDisplay(screen.displayController);
        HeartRateZoneAlerts zoneAlerts = screen.runService.getSensors();
        zoneAlerts.setHeartRateListener(screen);
        if (zoneAlerts.isConnected()) {
            screen.showHrmViews();
        }
        // The current status is applied last, after every listener is attached.
        screen.handleStatus(screen.runService.getStatus());
    }
}
