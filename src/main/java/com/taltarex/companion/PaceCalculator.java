/*
 * Keeps a sliding time window of location fixes and derives pace, distance and elapsed time from
 * its oldest and newest fixes. addLocation drops fixes older than windowMillis before the new one
 * while keeping at least one, records how far the new fix moved relative to a reference fix, then
 * appends it. The getters need at least two fixes. reset collapses the window to its newest fix.
 */
package com.taltarex.companion;

import android.location.Location;

import com.taltarex.util.DistanceCalculator;
import com.taltarex.util.NotEnoughPointsException;
import com.taltarex.util.OverDistanceException;
import com.taltarex.util.RemoteLogger;

import java.util.LinkedList;

public class PaceCalculator {
	private LinkedList<Location> locations = new LinkedList<Location>();
	/**
	 * Fix that addLocation measures distances from; it moves forward when it is trimmed out of the
	 * window or the window is reset.
	 */
	private Location referenceLocation;
	private float distanceDelta = 0;
	private long windowMillis;
	private int outlierCount = 0;

	public PaceCalculator(long windowMillis) {
		this.windowMillis = windowMillis;
	}

	private void logLocation(String msg, Location loc) {
		if (loc == null) {
			RemoteLogger.log("PACE", "Null location");
		} else {
			RemoteLogger.log("PACE", msg + " " + loc.getLatitude() + "," + loc.getLongitude() + " time: " + loc.getTime());
		}
	}

	/**
	 * Adds a location to the time window and updates the distance delta.
	 * Repeated distance errors reset the window to the new location.
	 */
	public void addLocation(Location newLocation) throws OverDistanceException {
		if (referenceLocation == null) {
			referenceLocation = newLocation;
		}
		try {
			while (locations.size() > 1
					&& locations.getFirst().getTime() < newLocation.getTime() - windowMillis) {
				// If the dropped fix was the reference, the newest stored fix takes over, so the
				// reference never points at a fix outside the window.
				if (locations.removeFirst() == referenceLocation) {
					referenceLocation = locations.getLast();
				}
			}
			RemoteLogger.log("PACE", "Location for " + windowMillis + " size " + locations.size());

			if (locations.size() > 0) {
				Location lastLocation = locations.getLast();
				logLocation("loc", newLocation);
				logLocation("reference", referenceLocation);
				logLocation("getLast", lastLocation);
				float distOldToZero = DistanceCalculator.distanceBetween(referenceLocation, lastLocation);
				float distNewToZero = DistanceCalculator.distanceBetween(referenceLocation, newLocation);

				// The delta is the change in distance from the reference. With the last fix 100 m
				// and the new fix 130 m from the reference, the delta is 30 m; it is negative when
				// moving back toward the reference.
				distanceDelta = distNewToZero - distOldToZero;
				RemoteLogger.log("PACE", "Distold: " + distOldToZero + " Distnew: " + distNewToZero + " Distance: " + distanceDelta);
			}

			locations.addLast(newLocation);
			outlierCount=0;
			return;
		} catch (OverDistanceException e) {
			distanceDelta = 0;
			// The count is tested before it is incremented, so the reset happens on the seventh
			// over-distance fix in a row, when the stored count has reached 6; a successful add
			// clears it.
			if (outlierCount++ > 5) {
				reset(newLocation);
				outlierCount = 0;
			}
			throw e;
		}
	}

	public float getDistanceDelta() {
		return distanceDelta;
	}

	public float getPace() throws NotEnoughPointsException, OverDistanceException {
		if (!hasEnoughPoints()) {
			RemoteLogger.log("PACE", "Pace: Not enough locations yet");
			throw new NotEnoughPointsException();
		}
		Location a = locations.getFirst();
		Location b = locations.getLast();
		// Only the oldest and newest fixes count; intermediate fixes are not summed.
		return StageCompletion.calcPace(DistanceCalculator.distanceBetween(a, b), b.getTime() - a.getTime());
	}

	public boolean hasEnoughPoints() {
		return locations.size() > 1;
	}

	public long getElapsedTime() throws NotEnoughPointsException {
		if (!hasEnoughPoints()) {
			RemoteLogger.log("PACE", "Time: Not enough locations yet");
			throw new NotEnoughPointsException();
		}
		Location a = locations.getFirst();
		Location b = locations.getLast();
		return b.getTime() - a.getTime();
	}

	public float getDistance() throws NotEnoughPointsException, OverDistanceException {
		if (!hasEnoughPoints()) {
			RemoteLogger.log("PACE", "Distance: Not enough locations yet");
			throw new NotEnoughPointsException();
		}
		return DistanceCalculator.distanceBetween(locations.getFirst(), locations.getLast());
	}

	public void reset(Location reusableLocation) {
		RemoteLogger.log("PACE", "Reset for " + windowMillis);
		if (reusableLocation != null) {
			// Appending is skipped when the newest stored fix has the same timestamp, which avoids
			// a duplicate.
			if (locations.size() < 1 || locations.getLast().getTime() != reusableLocation.getTime()) {
				locations.add(reusableLocation);
			}
		}

		// Only the newest fix remains, and it becomes the reference; with a null argument and an
		// empty window nothing changes.
		while (locations.size() > 1) {
			locations.removeFirst();
		}

		if (locations.size() > 0) {
			referenceLocation = locations.getLast();
		}
	}
}
