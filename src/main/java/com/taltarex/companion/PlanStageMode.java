package com.taltarex.companion;

/**
 * <p>Distinguishes between stages that are controlled by time, distance, or neither</p>
 */
public enum PlanStageMode {

	/**
	 * Reordering these constants changes their ordinal() values, which code relying on ordinal()
	 * would see.
	 */
	TIME,
	DISTANCE,
	FREE;

}
