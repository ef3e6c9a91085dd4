/*
 * Broadcast receiver for the run service that splits incoming actions three ways. Screen-off calls
 * skipGpsReset. Location-ready broadcasts feed a fix into the service and trigger the missed-alarm
 * check. Any other non-null action goes to handleAction.
 */
package com.taltarex.companion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.taltarex.util.RemoteLogger;

class RunServiceReceiver extends BroadcastReceiver {
    final RunService service;

    RunServiceReceiver(RunService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String command = intent.getAction();
        RemoteLogger.log("RUN", "Got receiver command: " + intent.getAction());
        if (Intent.ACTION_SCREEN_OFF.equals(command)) {
            RemoteLogger.log("SCREEN", "Got screen off event. Resetting GPS.");
            service.skipGpsReset();
        } else if ("com.taltarex.LOCATION_READY".equals(command)) {
            // Broadcast fixes are ignored when UpgradeCodes.isUpgradeUnlocked returns true, the
            // same rule GpsLocationListener applies.
            if (UpgradeCodes.isUpgradeUnlocked(service)) return;
            service.logGpsStatus("Got broadcast location update");
            Bundle params = intent.getExtras();
            // Expects a Location under the "location" extra; an intent without extras makes
            // getExtras return null, and the next line throws.
            Location location = (Location) params.get("location");
            service.onLocationUpdate(location, false, "BROADCAST");
            service.checkMissedAlarms();
        } else if (command != null) {
            service.handleAction(command);
        }
    }
}
