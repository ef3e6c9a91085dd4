package com.taltarex.companion;

/**
 * Receives the figures of a run in progress. Times are in milliseconds on the PausableTimer,
 * distances in metres and paces in minutes per mile. What the boolean flags mean is up to each
 * implementation.
 */
public interface NumericSink {
	void setStartTime(long startTime);

	void setPauseButtonState(boolean paused);

	void setExtraText(String extraText);

	void setAverageDistance(float distance, boolean isCurrentStage);

	void setHeartRate(double rate);

	void setSpeed(double speed, boolean average);

	void setCalories(double calories);

	void setDistance(float distance);

	void setAltitude(double altitude);

	void setElapsed(long elapsed, boolean stageOverride, boolean alwaysRun);

	void setPlannedElapsed(long elapsed);

	void setCurrentPace(double currentPace, boolean showingPrimary);

	void setSecondaryPace(double secondary);

	void setMessage(String message);

	void setCadence(int cadence);

	void setAltDistance(float distance, boolean countdown);

	void setRemaining(long delta, boolean countdown);
}
