/*
 * Receives location callbacks and forwards qualifying fixes to the run service, tagged "CALLBACK".
 * The service then checks for missed alarms. Provider enable, disable and status callbacks are
 * ignored.
 */
package com.taltarex.companion;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

class GpsLocationListener implements LocationListener {
    final RunService service;

    GpsLocationListener(RunService service) {
        this.service = service;
    }

    @Override
    public void onLocationChanged(Location location) {
        // A fix is used only when UpgradeCodes.isUpgradeUnlocked returns false and its provider
        // isn't "network"; other fixes are dropped without logging.
        if (!UpgradeCodes.isUpgradeUnlocked(service) && !"network".equals(location.getProvider())) {
            service.logGpsStatus("Got callback location update");
            service.onLocationUpdate(location, false, "CALLBACK");
            service.checkMissedAlarms();
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
