package com.taltarex.companion;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.maps.MapView;

/**
 * Shows the route of a run (extra "mapdata": PlanRecord bytes) on a map, drawn once it has loaded.
 */
public class MapScreen extends Activity {

	RouteMapDrawer mapController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PlanRecord record = PlanRecord.fromBytes(getIntent().getByteArrayExtra("mapdata"));
		MapView mapView = new MapView(this);
		setContentView(mapView);
		mapController = new RouteMapDrawer(record, this, mapView.getMap());
		mapView.getMap().setOnMapLoadedCallback(new MapLoadedListener(this));
	}
}
