/*
 * A serializable record of one completed plan run: ids, completion date, map and data records,
 * calories, per-stage completions, and run and total distance and time. The run and total figures
 * either come from the constructor or setters or are derived once by computeTotals from the stage
 * list, and the upgraded flag marks that they are final so they are not recomputed. fillAction
 * turns the totals, calories and completion date into an MfpAction with a UTC start time. The
 * dirty flag is transient and is not carried through serialization.
 */
package com.taltarex.companion;

import com.taltarex.companion.mfp.MfpAction;
import com.taltarex.companion.server.DeviceInfo;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class PlanCompletion implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String instanceid;
	
	private String planid;
	
	private Date completed;
	
	private PlanRecord mapdata;
	
	private DataRecord dataRecord;
	
	private CalorieData calories = new CalorieData();
	
	private String devid;
	
	private long highwater = 0;
	
	/**
	 * Starts as an empty array and is only ever replaced as a whole by addStage, so getStages
	 * never returns null.
	 */
	private StageCompletion[] stages = new StageCompletion[0];
	
	private long completionID;

	private DeviceInfo devInfo;

	private String stageName;

	private String bitly;

	private String longlink;

	private String auth;

	private PrivacyMode planPrivacy;

	private PrivacyMode mapPrivacy;

	private boolean publicPlan;

	private boolean deleted;

	/**
	 * Being transient, it reads back as false after deserialization.
	 */
	private transient boolean dirty; // Not serializable.
	
	private long key;

	private boolean seen;

	private boolean tombstoned;

	private float runDistance;
	
	private long runTime;
	
	private float totalDistance;

	private long totalTime;
	
	/**
	 * When true, the run and total figures are taken as final and computeTotals leaves them alone.
	 */
	private boolean upgraded;

	private FBPost fbPost;
	
	private String fbMessage;
	
	private String notes;

	private Unit unit;

	private MfpAction action;

	public PlanCompletion()
	{
	}
	
	/**
	 * The upgraded flag is passed in, so a caller supplying stored totals can stop computeTotals
	 * from overwriting them.
	 */
	public PlanCompletion( String instanceid, String planid, Date completed, PlanRecord mapdata, 
			DataRecord datarecord, String devid, String stagename, String bitly, String longlink, 
			int runCals, int totalCals, long highwater,
			float runD, long runT, float totalD, long totalT,
			boolean upgraded, FBPost fbPost, String fbMessage, String notes, boolean reliable )
	{	super();
		this.instanceid = instanceid;
		this.planid = planid;
		this.completed = completed;
		this.mapdata = mapdata;
		this.dataRecord = datarecord;
		this.devid = devid;
		this.stageName = stagename;
		this.calories.setRunCals(runCals);
		this.calories.setTotalCals(totalCals);
		this.setBitly(bitly);
		this.setLonglink(longlink);
		this.highwater = highwater;
		this.runDistance = runD;
		this.runTime = runT;
		this.totalDistance = totalD;
		this.totalTime = totalT;
		this.upgraded = upgraded;
		this.fbPost = fbPost;
		this.fbMessage = fbMessage;
		this.notes = notes;
		this.calories.setReliable(reliable);
	}
	
	public String getBitly() {
		return bitly;
	}

	public String getLonglink() {
		return longlink;
	}

	public String getInstanceId() {
		return instanceid;
	}

	public String getPlanId() {
		return planid;
	}

	public Date getCompleted() {
		return completed;
	}

	public void setMapdata(PlanRecord mapdata) {
		this.mapdata = mapdata;
	}

	public PlanRecord getMapdata() {
		return mapdata;
	}

	public DataRecord getDataRecord() {
		return dataRecord;
	}

	public void setDataRecord(DataRecord dataRecord) {
		this.dataRecord = dataRecord;
	}

	public void addStage(StageCompletion stageCompletion)
	{	
		// getStages returns a fixed-size view, so the stage list is copied and extended here
		// instead.
		List<StageCompletion> newStages = new ArrayList<StageCompletion>(getStages());
		newStages.add(stageCompletion);
		// The sized array is one element too short, so toArray allocates a new array of exactly
		// the new length.
		this.stages = newStages.toArray(new StageCompletion[this.stages.length]);
	}

	public List<StageCompletion> getStages() {
		return Arrays.asList(stages);
	}

	public void setDevInfo(DeviceInfo devInfo) {
		this.devInfo = devInfo;
	}

	public CalorieData getCalories() {
		return calories;
	}

	public long getHighwater() {
		return highwater;
	}

	public void setHighwater(long highwater) {
		this.highwater = highwater;
	}

	public long getCompletionId() {
		return completionID;
	}

	public void setCompletionId(long completionId) {
		this.completionID = completionId;
	}

	public void setDevid(String devid) {
		this.devid = devid;
	}

	
    public String getStageName()  {
		return stageName;
	}

	public void setBitly(String bitly) {
		this.bitly = bitly;
	}

	public void setLonglink(String longlink) {
		this.longlink = longlink;
	}

	public PrivacyMode getPlanPrivacy() {
		return planPrivacy;
	}

	public void setPlanPrivacy(PrivacyMode planPrivacy) {
		this.planPrivacy = planPrivacy;
	}

	public PrivacyMode getMapPrivacy() {
		return mapPrivacy;
	}

	public void setMapPrivacy(PrivacyMode mapPrivacy) {
		this.mapPrivacy = mapPrivacy;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public boolean isDirty() {
		return dirty;
	}


	public long getKey() {
		return this.key ;
	}

	public void setKey(long key) {
		this.key = key;
	}

	public boolean isSeen() {
		return seen;
	}

	public void setSeen(boolean seen) {
		this.seen = seen;
	}

	/**
	 * Run pace uses only the non-warmup run figures; getTotalPace uses the figures for all stages.
	 */
	public float getRunPace() {
		return StageCompletion.calcPace(getRunDistance(), getRunTime());
	}

	public float getTotalPace() {
		return StageCompletion.calcPace(getTotalDistance(), getTotalTime());
	}

	public float getRunDistance() {
		return runDistance;
	}

	/**
	 * Setting run or total distance marks the record upgraded, so a later computeTotals keeps
	 * these values; the time setters do not set the flag.
	 */
	public void setRunDistance(float runDistance) {
		this.upgraded = true;
		this.runDistance = runDistance;
	}

	public long getRunTime() {
		return runTime;
	}

	public void setRunTime(long runTime) {
		this.runTime = runTime;
	}

	public float getTotalDistance() {
		return totalDistance;
	}

	public void setTotalDistance(float totalDistance) {
		this.upgraded = true;  // For lazy upgrade
		this.totalDistance = totalDistance;
	}

	public long getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(long totalTime) {
		this.totalTime = totalTime;
	}

	public boolean isUpgraded() {
		return upgraded;
	}
	
	/**
	 * Example: untyped stages WU 5 min, R 20 min and CD 5 min give a total time of 30 min and a
	 * run time of 20 min, because WU and CD match the excluded indicators.
	 */
	public void computeTotals() {
		if ( ! upgraded )
		{
			List<StageCompletion> totalStages = new ArrayList<StageCompletion>();
			List<StageCompletion> runStages = new ArrayList<StageCompletion>();
			
			for ( StageCompletion stage : getStages() )
			{
				PlanStageType pst = stage.getStageType();
				String ind = stage.getStageIndicator();
				
				// For an untyped stage this is a substring test, so pieces such as "CD" or "D|O"
				// match and are left out. A typed stage counts toward run totals unless it is a warmup.
				if ( ( pst == null && ! "WU|CD|OC".contains(ind) ) || (pst != null && ! pst.isWarmup() ) )
					runStages.add(stage);
				
				totalStages.add(stage);				
			}
			RunTotals totalStageTotals = StageCompletion.totalsOf(totalStages);
			RunTotals runStageTotals = StageCompletion.totalsOf(runStages);
						
			this.totalDistance = totalStageTotals.getDistance();
	        this.totalTime = totalStageTotals.getTime();
	        this.runDistance = runStageTotals.getDistance();
	        this.runTime = runStageTotals.getTime();
	        // From here on, repeated calls do nothing, even if stages are added later.
	        this.upgraded = true;
		}
	}

	public FBPost getFbPost() {
		return fbPost;
	}

	public String getFbMessage() {
		return fbMessage;
	}

	public String getNotes() {
		// A null note is returned as an empty string, so callers never receive null.
		return notes == null ? "" : notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void setUnit(Unit u) {
		this.unit = u;		
	}

	public MfpAction getAction() {
		return action;
	}

	public void fillAction(String token, String activityID) {
		action = new MfpAction();
		action.setAccessToken(token);
		action.setDuration(getTotalTime());
		// Calories are sent only when positive; otherwise the field is left unset on the action.
		if ( getCalories().getTotalCals() > 0 ) {
			action.setEnergyExpended(getCalories().getTotalCals());
		}
		// With a distance, the value is divided by 1000 and the exercise is picked from the run
		// pace; without one, the given activity id is used.
		if ( getTotalDistance() > 0 ) {
			action.setDistance(getTotalDistance() /1000 );
			action.setExerciseIdFromDistance(getRunPace());								
		}
		else {
			action.setExerciseId(activityID);
		}
		// Start time is the completion time minus the total time, for example 10:30:00 minus 30
		// min gives 10:00:00; getCompleted must be non-null here.
		long start = getCompleted().getTime() - getTotalTime();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		// Formatting in UTC makes the start string the same whatever the device's time zone.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		action.setStartTime(sdf.format(new Date(start)));
	}

}
