package com.taltarex.companion;

/**
 * Series may represent our various datapoints values.
 * Use this interface to bridge differences in member names. 
 */
interface ValueSource {
	/**
	 * The index runs from 0 to the series size minus one.
	 */
	public Number valueAt(int index);
}
