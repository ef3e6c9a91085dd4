package com.taltarex.companion;

import java.io.Serializable;
import java.util.List;

/**
 * StageCompletion contains the details that are recorded for each stage.
 * It includes the total time and distance, as well as the stage type.
 * The time is relative to the start of that stage, rather than the run itself.
 */
public class StageCompletion implements Serializable {

	/**
	 * Required for Serializable
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Set only by resetStart. Until then it is 0, so recordProgress stores the raw run time.
	 */
	private long startTime;
	private float accumDistance;
	private long accumTime;
	private String stageindicator;
	private PlanStageType stageType;
	private boolean openEnded;

	private long id;

	/**
	 * Leaves every field at its default, including a null indicator and type.
	 */
	public StageCompletion() {}
	
	/**
	 * 
	 * @param accumDistance Distance
	 * @param accumTime Time
	 * @param stageIndicator String value for display of which differentiates stages of the same type
	 * @param stageType Run, Walk, Marker, etc
	 * @param openEnded Whether this stage is open ended
	 * @param id ID of the stage record
	 */
	public StageCompletion(float accumDistance, long accumTime, String stageIndicator, PlanStageType stageType, boolean openEnded, long id) {
		this.accumDistance = accumDistance;
		this.accumTime = accumTime;
		this.stageindicator = stageIndicator;
		this.stageType = stageType;
		this.openEnded = openEnded;
		this.id = id;
	}
	
	public String getStageIndicator() {
		return stageindicator;
	}
	
	public long getAccumTime() {
		return accumTime;
	}

	public float getAccumDistance() {
		return accumDistance;
	}

	public void addDistance(float delta) {
		accumDistance += delta;
	}

	public void setAccumTime(long accumTime) {
		this.accumTime = accumTime;
	}

	public double getPace() {
		return calcPace(accumDistance, accumTime);
	}
	
	public double getSpeed() {
		return calcSpeed(accumDistance, accumTime);
	}

	/**
	 * @param distance Distance in metres
	 * @param time Time in millisecs
	 * @return Pace in minutes per mile, at most 59
	 */
	public static float calcPace(float distance, long time) {
		// Zero distance gives 0 instead of dividing. For example, 1609 m in 480000 ms gives 480000
		// × 1609 / (1609 × 60000) = 8.
		return (distance == 0) ? 0 : Math.min(time * 1609L / (distance * 60000f), 59f);
	}

	/**
	 * Return the totals for a set of StageCompletion objects
	 * @param stages List containing zero or more StageCompletion records
	 * @return Accumulated distance and time, and averages
	 */
	public static RunTotals totalsOf(List<StageCompletion> stages) {
		// An empty list gives zero time, zero distance, zero pace and zero speed.
		long totalTime = 0;
		float totalDistance = 0f;

		for (StageCompletion current : stages) {
			totalDistance += current.getAccumDistance();
			totalTime += current.getAccumTime();
		}

		return new RunTotals(
			totalTime,
			totalDistance,
			StageCompletion.calcPace(totalDistance, totalTime),
			StageCompletion.calcSpeed(totalDistance, totalTime)
		);
	}

	public PlanStageType getStageType() {
		// Infer the type from the indicator when none is stored.
		return stageType == null ? inferStageType() : stageType;
	}

	private PlanStageType inferStageType() {
		// Exact codes are checked before the contains test, since "OR" also contains "R" and would
		// otherwise infer WALK. Requires a non-null indicator when no type is stored.
		if (this.stageindicator.equals("WU")) {
			return PlanStageType.WARM_UP;
		} else if (this.stageindicator.equals("CD")) {
			return PlanStageType.COOL_DOWN;
		} else if (this.stageindicator.equals("OR")) {
			return PlanStageType.OPEN;
		} else if (this.stageindicator.equals("OC")) {
			return PlanStageType.OPENCOOL;
		} else if (this.stageindicator.contains("R")) {
			return PlanStageType.WALK;
		} else {
			return PlanStageType.RUN;
		}
	}

	public void setStageType(PlanStageType stageType) {
		this.stageType = stageType;
	}

	public void setStageIndicator(String indicator) {
		stageindicator = indicator;
	}

	public void setOpenEnded(boolean openEnded) {
		this.openEnded = openEnded;
	}

	public void resetStart(long startTime) {
		this.startTime = startTime;
		accumDistance = 0;
		accumTime = 0;
	}

	/**
	 * The value is added to the stage distance, not assigned. Time is measured from the start set
	 * by resetStart.
	 */
	public void recordProgress(float totalAccumDistance, long runTime) {
		addDistance(totalAccumDistance);
		setAccumTime(runTime - startTime);
	}

	public long getId() {
		return this.id;
	}

	/**
	 * @param distance Distance in metres
	 * @param time Time in millisecs
	 * @return Speed in miles per hour
	 */
	public static float calcSpeed(float distance, long time) {
		// For example, 1609 m in 3600000 ms gives 1609 × 3600000 / (3600000 × 1609) = 1 mph.
		return (time == 0) ? 0 : distance * 3600000f / (time * 1609L);
	}
}
