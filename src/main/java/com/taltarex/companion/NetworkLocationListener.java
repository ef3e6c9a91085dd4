/*
 * Location listener that only writes log entries. Network fixes and status changes are logged but
 * never passed to the run service, and provider enable or disable events are ignored.
 */
package com.taltarex.companion;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.taltarex.util.RemoteLogger;

class NetworkLocationListener implements LocationListener {
    final RunService service;

    NetworkLocationListener(RunService service) {
        this.service = service;
    }

    @Override
    public void onLocationChanged(Location location) {
        RemoteLogger.log("GPS", "Got NET location update");
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Only the provider name is logged; the status code and extras are discarded.
        RemoteLogger.log("GPS", "Got NET status: " + provider);
    }
}
