package com.taltarex.companion;

/**
 * Used to indicate whether plan or user uses metric or imperial units for distances
 */
public enum Unit {

	/**
	 * Metric units like Kilometer
	 */
	METRIC,
	
	/**
	 * Imperial units like mile
	 */
	IMPERIAL
}
