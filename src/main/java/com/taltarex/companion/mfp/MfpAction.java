/*
 * Serializable holder for one cardio exercise entry sent to MyFitnessPal, filled in through
 * setters. The exercise id is either set directly or picked from a distance by a threshold lookup.
 */
package com.taltarex.companion.mfp;

import java.io.Serializable;

public class MfpAction implements Serializable {

	@SuppressWarnings("unused")
	private String action = "log_cardio_exercise";
	
	@SuppressWarnings("unused")
	private String app_id = "YOUR_MFP_APP_ID";
	
	@SuppressWarnings("unused")
	private String access_token;

	@SuppressWarnings("unused")
	private String units = "Metric";

	/**
	 * Boxed, so distance and energy_expended stay null until their setters run, while the
	 * primitive duration defaults to zero.
	 */
	@SuppressWarnings("unused")
	private Float distance;
	
	@SuppressWarnings("unused")
	private float duration;

	@SuppressWarnings("unused")
	private Integer energy_expended;

	@SuppressWarnings("unused")
	private String start_time;

	@SuppressWarnings("unused")
	private String exercise_id;

	public void setAccessToken(String mfp_access) {
		this.access_token = mfp_access;
	}

	public void setDuration(float time) {
		this.duration = time;
	}

	public void setEnergyExpended(int calories) {
		this.energy_expended = calories;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}
	public void setStartTime(String timeString) {
		this.start_time = timeString;
	}


	public void setExerciseIdFromDistance(float routeDistance) {
		this.exercise_id = lookupExerciseId(routeDistance);
	}

	public void setExerciseId(String exercise_id) {
		this.exercise_id = exercise_id;
	}


	// Maps the value onto one of a fixed set of MyFitnessPal cardio exercise ids by threshold.
	private String lookupExerciseId(float routeDistanceMiles) {
		double value = routeDistanceMiles;

		// Thresholds are tested from highest to lowest and the first one exceeded wins; for
		// example 9.0 fails 9.5 and then passes 8.75. Every bound is strict, so exactly 9.5 drops
		// to the next branch.
		if (value > 11.75) {
			return "133478619213677";
		}
		if (value > 10.75) {
			return "134028375027565";
		}

		if (value > 9.5) {
			return "133478619213805";
		}

		if (value > 8.75) {
			return "134028375027693";
		}

		if (value > 8.25) {
			return "133476501056877";
		}
		if (value > 7.75) {
			return "133476501057005";
		}

		if (value > 7.25) {
			return "134026256870765";
		}
		if (value > 6.75) {
			return "134026256870893";
		}
		if (value > 6.25) {
			return "133476509445485";
		}
		if (value > 5.75) {
			return "133478610825197";
		}
		// Reached by any value of 5.75 or below, including zero, negative values and NaN.
		return "134028366639085";
	}



}
