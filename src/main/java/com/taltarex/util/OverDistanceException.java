package com.taltarex.util;

/**
 * Two locations lie further apart than a runner can go between them; the distance is kept.
 */
public class OverDistanceException extends PaceWatcherException {

    private final float distance;

    public OverDistanceException(float distance) {
        super("Distance too large: " + distance);
        this.distance = distance;
    }

    public float getDistance() {
        return distance;
    }
}
