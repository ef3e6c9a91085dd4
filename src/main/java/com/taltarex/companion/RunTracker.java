package com.taltarex.companion;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.taltarex.companion.calories.CalorieTracker;
import com.taltarex.companion.pace.DataLogger;
import com.taltarex.util.PaceWatcherException;
import com.taltarex.util.RemoteLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A plan and, while it is run, its progress: the current and previous stage, the distance and
 * time of each stage, the route, the data points and the calories. Times are on the
 * PausableTimer, distances in metres and paces in minutes per mile.
 */
public class RunTracker {
	private final String name;
	private final String authCode;
	private final String code;
	private final String description;
	private final String descriptionMetric;
	private long instanceId;
	private Context context;

	private final List<PlanStage> stages = new ArrayList<PlanStage>();
	private final List<PlanInstanceDef> splits = new ArrayList<PlanInstanceDef>();

	private int stageIndex = -1;
	private PlanStage currentStage;
	private PlanStage previousStage;
	private long startTime;
	private long lastTick;
	/**
	 * Distance and time since the start of the stage or the last periodic announcement.
	 */
	private final StageCompletion segment = new StageCompletion(0, 0, "", PlanStageType.RUN, false, 0);

	private CalorieTracker calorieTracker;
	private NumericSink display;
	private final PlanRecord planRecord = new PlanRecord();
	private final DataRecord dataRecord = new DataRecord();
	private final DataLogger dataLogger = new DataLogger();
	private GoogleApiClient wearClient;

	/**
	 * A plan read from the plans XML: code is the plan's id, authCode the purchase that unlocks it.
	 */
	public RunTracker(String name, String authCode, String code, String description,
			String descriptionMetric) {
		this.name = name;
		this.authCode = authCode;
		this.code = code;
		this.description = description;
		this.descriptionMetric = descriptionMetric;
	}

	/**
	 * A plan instance to run, with the instance's database id and code.
	 */
	public RunTracker(String name, long instanceId, String description, String descriptionMetric,
			String instanceCode, Context context) {
		this(name, "", instanceCode, description, descriptionMetric);
		this.instanceId = instanceId;
		this.context = context;
	}

	public void addStage(PlanStage stage) {
		stages.add(stage);
	}

	public void addStages(List<PlanStage> list) {
		stages.addAll(list);
	}

	public void addSplits(List<PlanInstanceDef> list) {
		splits.addAll(list);
	}

	public List<PlanStage> getStages() {
		return stages;
	}

	public List<PlanInstanceDef> getSplits() {
		return splits;
	}

	public String getName() {
		return name;
	}

	public String getPlanName() {
		return authCode;
	}

	public String getCode() {
		return code;
	}

	public String getRunId() {
		return code;
	}

	/**
	 * The plan instance id, 0 for a custom plan.
	 */
	public long getInstanceId() {
		return instanceId;
	}

	public String getUnitLabel(Unit unit) {
		return unit == Unit.METRIC ? descriptionMetric : description;
	}

	public boolean hasDistanceStage() {
		for (PlanStage stage : stages) {
			if (stage.getStageMode() == PlanStageMode.DISTANCE) {
				return true;
			}
		}
		return false;
	}

	public boolean hasFreeStage() {
		for (PlanStage stage : stages) {
			if (stage.getStageMode() == PlanStageMode.FREE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fills every stage's completion with its planned time or distance.
	 */
	public void resetStages() {
		for (PlanStage stage : stages) {
			stage.syncCompletion();
		}
	}

	public void setCalorieTracker(CalorieTracker calorieTracker) {
		this.calorieTracker = calorieTracker;
	}

	public void setDisplay(NumericSink display) {
		this.display = display;
		updateDisplay();
	}

	/**
	 * Closes the current stage at the given time and starts the next one there. The last stage
	 * is opened in the given mode.
	 * @return The new current stage, or null when the plan is over.
	 */
	public PlanStage advanceStage(long time, OpenMode mode) {
		if (stageIndex < 0) {
			startTime = time;
			lastTick = time;
		}
		record(0, time);
		dataLogger.clear();

		if (currentStage != null) {
			previousStage = currentStage;
		}
		stageIndex = Math.min(stageIndex + 1, stages.size());
		if (stageIndex >= stages.size()) {
			currentStage = null;
			if (wearClient != null) {
				sendWearMessage(context, "/completed", new byte[0]);
			}
			return null;
		}

		currentStage = stages.get(stageIndex);
		if (stageIndex == stages.size() - 1) {
			currentStage.applyOpenMode(mode);
		}
		currentStage.setOffset(time);
		segment.resetStart(time);
		lastTick = time;
		updateDisplay();
		return currentStage;
	}

	public PlanStage getCurrentStage() {
		return currentStage;
	}

	public PlanStage getPreviousStage() {
		return previousStage;
	}

	public void addDistance(float distance) {
		record(distance, PausableTimer.getInstance().getElapsed());
		updateDisplay();
	}

	private void record(float distance, long time) {
		if (currentStage == null) {
			return;
		}
		currentStage.getCompletion().recordProgress(distance, time);
		segment.recordProgress(distance, time);
		if (calorieTracker != null) {
			calorieTracker.addSegment(currentStage.getStageType().isWarmup(),
					currentStage.getStageType(), distance, time - lastTick);
		}
		lastTick = time;
	}

	/**
	 * The timer time of the last distance or stage update, up to which the stage times count.
	 */
	public long getLastTick() {
		return lastTick;
	}

	/**
	 * Distance and time of all stages except warm-up and cool-down.
	 */
	public StageCompletion getActiveProgress() {
		float distance = 0;
		long time = 0;
		for (PlanStage stage : stages) {
			if (stage.getCompletion() != null && !stage.getStageType().isWarmup()) {
				distance += stage.getCompletion().getAccumDistance();
				time += stage.getCompletion().getAccumTime();
			}
		}
		return new StageCompletion(distance, time, "", PlanStageType.RUN, false, 0);
	}

	/**
	 * Distance and time since the start of the stage or the last periodic announcement, which
	 * restarts it with resetStart.
	 */
	public StageCompletion getPlanProgress() {
		return segment;
	}

	private float getTotalDistance() {
		float distance = 0;
		for (PlanStage stage : stages) {
			if (stage.getCompletion() != null) {
				distance += stage.getCompletion().getAccumDistance();
			}
		}
		return distance;
	}

	/**
	 * The active stages (RUN intervals and other paces) left, the current one included.
	 */
	public int countFlaggedStages() {
		int count = 0;
		for (int i = Math.max(stageIndex, 0); i < stages.size(); i++) {
			if (stages.get(i).getStageType().isActive()) {
				count++;
			}
		}
		return count;
	}

	public CalorieData getCalories() {
		return calorieTracker == null ? new CalorieData() : calorieTracker.getCalorieData();
	}

	/**
	 * The timer time halfway through the main workout of a time-only plan: from the start of the
	 * current stage through the planned times of the stages left, warm-up and cool-down excluded.
	 */
	public long getMidpointTime() {
		long remaining = 0;
		for (int i = Math.max(stageIndex, 0); i < stages.size(); i++) {
			PlanStage stage = stages.get(i);
			if (!stage.getStageType().isWarmup()) {
				remaining += stage.getTimeTarget();
			}
		}
		return (currentStage == null ? startTime : currentStage.offset) + remaining / 2;
	}

	/**
	 * True once half the planned distance of the distance stages is covered.
	 */
	public boolean isPastHalfway() {
		float target = 0;
		float covered = 0;
		for (PlanStage stage : stages) {
			if (stage.getStageMode() == PlanStageMode.DISTANCE) {
				target += stage.getDistance();
				covered += stage.getCompletion().getAccumDistance();
			}
		}
		return target > 0 && covered * 2 >= target;
	}

	/**
	 * The timer time at which the first stage started.
	 */
	public long getStartTime() {
		return startTime;
	}

	public PlanRecord getPlanRecord() {
		return planRecord;
	}

	public DataRecord getDataRecord() {
		return dataRecord;
	}

	/**
	 * Logs a point of the run's graph. The pace comes from the calculator when GPS is in use and it
	 * has enough points; such points are smoothed with their neighbours within the stage.
	 */
	public void logDataPoint(long time, int heartRate, PaceCalculator paceCalculator,
			boolean running) {
		float pace = 0;
		if (running && paceCalculator.hasEnoughPoints()) {
			try {
				pace = paceCalculator.getPace();
			} catch (PaceWatcherException e) {
				RemoteLogger.log("DATA", "No pace for data point: " + e);
			}
		}

		DataPoint point = new DataPoint(time - startTime, getTotalDistance(), pace, heartRate,
				currentStage == null ? "" : currentStage.getCode());
		dataRecord.getDataPoints().add(point);

		if (pace > 0) {
			try {
				dataLogger.add(paceCalculator, point);
			} catch (PaceWatcherException e) {
				RemoteLogger.log("DATA", "Data point not smoothed: " + e);
			}
		}
	}

	/**
	 * Sends the run figures to the watch as 11 "|"-separated fields: interval time, time,
	 * interval distance, distance, interval pace, spot pace, stage action, stage label, heart
	 * rate, heart rate zone and pace.
	 */
	public void sendWearData(PaceCalculator spotPace, HeartRateZoneAlerts sensors, Context ctx) {
		if (currentStage == null) {
			return;
		}
		RunFormatter formatter = new RunFormatter(ctx);
		long now = PausableTimer.getInstance().getElapsed();
		StageCompletion stage = currentStage.getCompletion();
		float distance = getTotalDistance();

		String spot = "--:--";
		if (spotPace.hasEnoughPoints()) {
			try {
				spot = formatter.formatPace(spotPace.getPace());
			} catch (PaceWatcherException e) {
				RemoteLogger.log("WEAR", "No spot pace: " + e);
			}
		}

		String data = RunFormatter.formatSignedMillis(stage.getAccumTime() + now - lastTick)
				+ "|" + RunFormatter.formatSignedMillis(now - startTime)
				+ "|" + formatter.formatDistance(stage.getAccumDistance())
				+ "|" + formatter.formatDistance(distance)
				+ "|" + formatter.formatPace(stage.getPace())
				+ "|" + spot
				+ "|" + currentStage.getStageType().getScreenName()
				+ "|" + currentStage.getCode()
				+ "|" + sensors.getLastHeartRate()
				+ "|" + sensors.getZone().name()
				+ "|" + formatter.formatPace(StageCompletion.calcPace(distance, now - startTime));
		sendWearMessage(ctx, "/run", data.getBytes());
	}

	private void sendWearMessage(Context ctx, final String path, final byte[] payload) {
		if (wearClient == null) {
			wearClient = new GoogleApiClient.Builder(ctx).addApi(Wearable.API).build();
			wearClient.connect();
		}
		final GoogleApiClient client = wearClient;
		Wearable.NodeApi.getConnectedNodes(client).setResultCallback(
				new ResultCallback<NodeApi.GetConnectedNodesResult>() {
			@Override
			public void onResult(NodeApi.GetConnectedNodesResult result) {
				for (Node node : result.getNodes()) {
					Wearable.MessageApi.sendMessage(client, node.getId(), path, payload);
				}
			}
		});
	}

	/**
	 * The completion of this run: every stage's completion, the route, the data points and the
	 * calories, with its totals computed.
	 */
	public PlanCompletion buildCompletion() {
		dataLogger.clear();
		CalorieData calories = getCalories();
		PlanCompletion completion = new PlanCompletion(code, code, new Date(), planRecord,
				dataRecord, null, name, null, null, calories.getRunCals(), calories.getTotalCals(),
				0, 0, 0, 0, 0, false, FBPost.NO, null, null, calories.isReliable());
		for (PlanStage stage : stages) {
			if (stage.getCompletion() != null) {
				completion.addStage(stage.getCompletion());
			}
		}
		completion.computeTotals();
		return completion;
	}

	/**
	 * Pushes the current stage's figures to the display. Its clocks run from the stage start.
	 */
	private void updateDisplay() {
		if (display == null || currentStage == null) {
			return;
		}
		StageCompletion stage = currentStage.getCompletion();
		display.setElapsed(currentStage.offset - startTime, false, false);
		display.setPlannedElapsed(0);
		display.setRemaining(currentStage.getTimeTarget(),
				currentStage.getStageMode() == PlanStageMode.TIME);
		display.setAltDistance(-currentStage.remainingDistance(),
				currentStage.getStageMode() == PlanStageMode.DISTANCE);
		display.setDistance(getTotalDistance());
		display.setAverageDistance(stage.getAccumDistance(), false);
		display.setCurrentPace(stage.getPace(), false);
		display.setSecondaryPace(getActiveProgress().getPace());
		display.setExtraText(currentStage.getStageType().getScreenName());
		display.setMessage(currentStage.getStageType().getPrompt());
		display.setStartTime(currentStage.offset);
	}
}
