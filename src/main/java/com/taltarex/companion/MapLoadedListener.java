/*
 * Forwards the Google Maps map-loaded callback to the onMapLoaded method of the map screen's
 * controller.
 */
package com.taltarex.companion;

import com.google.android.gms.maps.GoogleMap;

class MapLoadedListener implements GoogleMap.OnMapLoadedCallback {
	final MapScreen mapScreen;

	MapLoadedListener(MapScreen mapScreen) {
		this.mapScreen = mapScreen;
	}

	@Override
	public void onMapLoaded() {
		mapScreen.mapController.onMapLoaded();
	}
}
