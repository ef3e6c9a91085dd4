package com.taltarex.companion;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Draws a recorded route on a Google map as coloured polylines, starting a new polyline each time
 * the location's stage indicator changes. It also tracks the route's bounding box, which
 * zoomToRoute uses to fit the camera. The bounds fields are set only by drawRoute, so zoomToRoute
 * depends on drawRoute having run first, which is the order onMapLoaded uses.
 */
public class RouteMapDrawer {
	private final PlanRecord record;
	private final Context context;
	private GoogleMap map;
	/**
	 * Latitude and longitude bounds of every location drawn, seeded from the first location.
	 */
	double north = 0, south = 0, east = 0, west = 0;

	public RouteMapDrawer(PlanRecord planRecord, Context context, GoogleMap map) {
		this.record = planRecord;
		this.context = context;
		this.map = map;
	}

	public void drawRoute() {
		PolylineOptions options = new PolylineOptions();
		RecordedLocation lastLoc = null;
		int darkColor = Color.YELLOW;

		for (RecordedLocation loc : record.getLocations()) {
			if (lastLoc != null) {
				options.add(loc.toLatLng());
				// The location where the stage changes ends the current polyline and also starts
				// the next one, so the segments join with no gap.
				if (!loc.getStageIndicator().equals(lastLoc.getStageIndicator())) {
					Polyline polyline = map.addPolyline(options);
					// The segment just ended uses the colour that was picked when it started. The
					// first segment is yellow.
					polyline.setColor(darkColor);

					options = new PolylineOptions();
					options.add(loc.toLatLng());
					// "WU", "CD" and "OC" segments are yellow. Any other segment alternates
					// between red and blue. For the stages WU, R, W, CD, R, the colours are
					// yellow, red, blue, yellow, red, since a change away from yellow always goes
					// to red.
					if (loc.getStageIndicator().equals("WU")
							|| loc.getStageIndicator().equals("CD")
							|| loc.getStageIndicator().equals("OC")) {
						darkColor = Color.YELLOW;
					} else {
						darkColor = darkColor == Color.RED ? Color.BLUE
								: Color.RED;
					}
				}
			} else {
				north = loc.toLatLng().latitude;
				south = north;
				east = loc.toLatLng().longitude;
				west = east;
				options.add(loc.toLatLng());
			}

			north = Math.max(north, loc.toLatLng().latitude);
			south = Math.min(south, loc.toLatLng().latitude);
			east = Math.max(east, loc.toLatLng().longitude);
			west = Math.min(west, loc.toLatLng().longitude);
			lastLoc = loc;
		}

		// The last segment is drawn after the loop. With no locations, this adds an empty
		// polyline.
		Polyline polyline = map.addPolyline(options);
		polyline.setColor(darkColor);
	}

	/**
	 * Draws the route and moves the camera to it once the map has loaded.
	 */
	public void onMapLoaded() {
		drawRoute();
		zoomToRoute();
	}

	public void zoomToRoute() {
		CameraUpdate update = CameraUpdateFactory.newLatLngBounds(
				new LatLngBounds(new LatLng(south, west), new LatLng(north,
						east)), 80);
		map.moveCamera(update);
	}
}
