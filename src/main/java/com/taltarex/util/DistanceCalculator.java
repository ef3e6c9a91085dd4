package com.taltarex.util;

import android.location.Location;

/**
 * Distance in metres between two locations.
 */
public final class DistanceCalculator {

    /** Metres between two fixes beyond which the distance is taken as a GPS jump. */
    static final float MAX_DISTANCE = 1000f;

    private DistanceCalculator() {
    }

    public static float distanceBetween(Location from, Location to) throws OverDistanceException {
        float distance = from.distanceTo(to);
        if (distance > MAX_DISTANCE) {
            throw new OverDistanceException(distance);
        }
        return distance;
    }
}
