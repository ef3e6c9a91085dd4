/*
 * Holds one run's total time, distance, pace and speed as fixed values. StageCompletion.totalsOf
 * fills it from summed stage time and distance.
 */
package com.taltarex.companion;

/**
 * Totals of a run: time, distance, pace and speed.
 */
public class RunTotals {

	private final long time;
	private final float distance;
	private final double pace;
	private final double speed;

	/**
	 * Stores the values exactly as given, with no checks.
	 */
	public RunTotals(long time, float distance, double pace, double speed) {
		this.time = time;
		this.distance = distance;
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
