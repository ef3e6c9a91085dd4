/*
 * LocationListener whose four callbacks all have empty bodies, so location fixes and provider or
 * status changes delivered to it have no effect.
 */
package com.taltarex.companion;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public class NoOpLocationListener implements LocationListener {
	@Override
	public void onLocationChanged(Location loc) {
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
