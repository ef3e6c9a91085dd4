/*
 * Holds a stage's time, distance, pace and speed as values set once in the constructor and never
 * changed.
 */
package com.taltarex.companion;

public class StageTotals {

    private final long time;
    private final float distance;
    /**
     * Pace and speed are stored as given; neither is derived from the other or from time and
     * distance.
     */
    private final double pace, speed;

    public StageTotals(long t, float dist, double pace, double speed) {
        time = t;
        distance = dist;
        this.pace = pace;
        this.speed = speed;
    }

    public long getTime() {
        return time;
    }

    public float getDistance() {
        return distance;
    }

    public double getPace() {
        return pace;
    }

    public double getSpeed() {
        return speed;
    }
}
