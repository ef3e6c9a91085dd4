/*
 * One stage of a run plan, with a time or distance target and a StageCompletion that accumulates
 * what was actually run. Only the constructor taking timeBase creates the completion, and every
 * method that reads it requires a stage built that way. applyOpenMode turns a stage into an
 * open-ended FREE stage and keeps the completion in step.
 */
package com.taltarex.companion;

import java.util.List;

public class PlanStage {
	private String code = "";
	private PlanStageType stageType;
	private PlanStageMode stageMode;
	private long timeTarget = 0;
	private float distance = 0;

	private final int index;
	long offset;
	private boolean opened = false;
	private boolean fixed = false;
	/**
	 * Added to the completion's accumulated distance by isDistanceUnmet and remainingDistance.
	 */
	private float extra = 0;
	private long baseTime;

	private StageCompletion completion = null;

	public PlanStage(PlanStageType stageType, PlanStageMode stageMode,
			long timeTarget, float distance, String code, int index, boolean fixed) {
		this.stageMode = PlanStageMode.TIME;
		this.code = code;
		this.stageType = stageType;
		this.timeTarget = timeTarget;
		this.index = index;
		this.stageMode = stageMode;
		this.distance = distance;
		this.fixed = fixed;
		this.completion = null;
	}

	public PlanStage(PlanStageType stageType, PlanStageMode stageMode,
			long timeTarget, float distance, String code, int index, long timeBase,
			boolean fixed) {
		this(stageType, stageMode, timeTarget, distance, code, index, fixed);
		this.baseTime = timeBase;
		this.completion = new StageCompletion(0, 0, code, stageType, false, timeBase);
	}

	public int getIndex() {
		return this.index;
	}

	/**
	 * RUN becomes code "OR" with type OPEN, and COOL becomes "OC" with type OPENCOOL. Both switch
	 * to FREE mode and copy type, indicator and the open-ended flag into the completion; a mode
	 * not listed changes nothing.
	 */
	public void applyOpenMode(OpenMode mode) {
		switch (mode) {
		case RUN:
			this.stageMode = PlanStageMode.FREE;
			this.code = "OR";
			this.stageType = PlanStageType.OPEN;
			this.opened = true;
			this.completion.setStageType(PlanStageType.OPEN);
			this.completion.setStageIndicator("OR");
			this.completion.setOpenEnded(true);
			break;
		case COOL:
			this.stageMode = PlanStageMode.FREE;
			this.code = "OC";
			this.stageType = PlanStageType.OPENCOOL;
			this.opened = true;
			this.completion.setStageType(PlanStageType.OPENCOOL);
			this.completion.setStageIndicator("OC");
			this.completion.setOpenEnded(true);
			break;
		}
	}

	public void setExtra(float extra) {
		this.extra = extra;
	}

	/**
	 * True in DISTANCE mode only when covered distance plus extra is strictly past the target:
	 * target 1000, accumulated 950, extra 60 gives 1000 < 1010, true.
	 */
	public boolean isDistanceUnmet() {
		return this.stageMode == PlanStageMode.DISTANCE
				&& this.distance < (this.getCompletion().getAccumDistance() + this.extra);
	}

	/**
	 * Covered minus target, so it is negative while short: accumulated 800, extra 0, target 1000
	 * gives -200.
	 */
	public float remainingDistance() {
		return (this.getCompletion().getAccumDistance() + this.extra) - this.distance;
	}

	public PlanStageType getStageType() {
		return this.stageType;
	}

	public PlanStageMode getStageMode() {
		return this.stageMode;
	}

	public long getTimeTarget() {
		return this.timeTarget;
	}

	public float getDistance() {
		return this.distance;
	}

	public long getConvertedTime() {
		return PausableTimer.getInstance().addPauseOffset(getTotalTime());
	}

	/**
	 * Also resets the completion's start to the same value, so both agree on where the stage
	 * begins.
	 */
	public void setOffset(long value) {
		this.offset = value;
		this.getCompletion().resetStart(value);
	}

	/**
	 * Offset plus target, for example 60000 + 30000 = 90000.
	 */
	public long getTotalTime() {
		return this.offset + this.timeTarget;
	}

	/**
	 * Sums accumulated distance and time over all stages, then derives pace and speed once from
	 * the totals instead of averaging per-stage values.
	 */
	public static RunTotals summarize(List<PlanStage> stages) {
		float totalDistance = 0;
		long totalTime = 0;

		for (PlanStage stage : stages) {
			totalDistance += stage.getCompletion().getAccumDistance();
			totalTime += stage.getCompletion().getAccumTime();
		}

		return new RunTotals(totalTime, totalDistance,
				StageCompletion.calcPace(totalDistance, totalTime),
				StageCompletion.calcSpeed(totalDistance, totalTime));

	}

	/**
	 * Depends only on the stage type: warmup stages count as done and all others do not.
	 */
	public boolean isStageDone() {
		if (stageType.isWarmup()) {
			return true;
		}
		else {
			return false;
		}
	}

	public String getCode() {
		return this.code;
	}

	public StageCompletion getCompletion() {
		return this.completion;
	}

	public boolean isFixed() {
		return fixed;
	}

	/**
	 * DISTANCE adds the target to the completion, so each extra call adds it again. TIME sets the
	 * accumulated time to the target, so repeat calls change nothing; other modes leave the
	 * completion alone.
	 */
	public void syncCompletion() {
		if (this.stageMode == PlanStageMode.DISTANCE) {
			this.completion.addDistance(this.distance);
		}
		else if (this.stageMode == PlanStageMode.TIME) {
			this.completion.setAccumTime(this.timeTarget);
		}

	}

}
