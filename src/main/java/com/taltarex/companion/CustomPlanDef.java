/*
 * Definition of a custom run: a name, a repetition count and a stage mode. It also holds run time
 * and distance, walk time and distance, a fun-run flag, warmup and cooldown, and unit names and
 * raw number text for the run and walk fields. Gson builds and writes it field by field through
 * the no-arg constructor. Android passes it between components as a Parcelable through CREATOR and
 * the Parcel constructor.
 */
package com.taltarex.companion;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class CustomPlanDef implements Parcelable, Serializable 
{    
	public CustomPlanDef() {}

	/**
	 * Raw-typed creator; Android finds it by the CREATOR name when unparcelling.
	 */
	public static final Parcelable.Creator CREATOR = new CustomPlanDefCreator();

    private String name;

    private int reps;
    private PlanStageMode mode;
    /**
     * In the defaults CustomRun loads, time is milliseconds: runRaw 2 in minutes pairs with
     * 120000.
     */
    private long time;
    /**
     * Metres in those defaults: runRaw 3.1 in miles pairs with 4987.9.
     */
    private float distance;
    private long walktime;
    private float walkdistance;
    private boolean funRun;
    private int warmup;
    private int cooldown;
    /**
     * Unit names match spinner entries such as minutes or miles; the raw fields hold number text
     * such as "3.1".
     */
    private String runUnit;
    private String walkUnit;
    private String runRaw;
    private String walkRaw;

    public CustomPlanDef(
            String aName,
            int aReps,
            PlanStageMode aMode,
            long aTime,
            float aDistance,
            long aWalkTime,
            float aWalkDistance,
            boolean aFunRun,
            int aWarmpUp,
            int aCoolDown)
    {
        name = aName;
        reps = aReps;
        mode = aMode;
        time = aTime;
        distance = aDistance;

        walktime = aWalkTime;
        walkdistance = aWalkDistance;
        funRun = aFunRun;
        warmup = aWarmpUp;
        cooldown = aCoolDown;
    }

    public String getName()
    {
        return name;
    }

    public int getReps()
    {
        return reps;
    }
    
    public PlanStageMode getMode()
    {
        return mode;
    }

    public long getTime()
    {
        return time;
    }

    public float getDistance()
    {
        return distance;
    }

    /**
     * Reads in exactly the order writeToParcel writes, so any change must be made in both. The
     * mode string must be a PlanStageMode name, or valueOf throws.
     */
    public CustomPlanDef(Parcel theSrc)
    {
        name = theSrc.readString();
        reps = theSrc.readInt();
        mode = PlanStageMode.valueOf(theSrc.readString());
        time = theSrc.readLong();
        distance = theSrc.readFloat();
        walktime = theSrc.readLong();
        walkdistance = theSrc.readFloat();
        warmup = theSrc.readInt();
        cooldown = theSrc.readInt();
        // The boolean travels as an int, 1 for true.
        funRun = theSrc.readInt() == 1;
    }

    /**
     * runUnit, walkUnit, runRaw and walkRaw are not written, so a parcelled copy has them null.
     */
    public void writeToParcel(Parcel theDest, int theFlags)
    {
        theDest.writeString(name);
        theDest.writeInt(reps);
        // mode must be non-null here, since name() is called on it.
        theDest.writeString(mode.name());
        theDest.writeLong(time);
        theDest.writeFloat(distance);
        theDest.writeLong(walktime);
        theDest.writeFloat(walkdistance);
        theDest.writeInt(warmup);
        theDest.writeInt(cooldown);
        theDest.writeInt(funRun ? 1: 0);
    }

    public int describeContents()
    {
        return 0;
    }

    public boolean isFunRun()
    {
        return funRun;
    }

    public int getWarmup()
    {
        return warmup;
    }

    public int getCooldown()
    {
        return cooldown;
    }

    public long getWalktime()
    {
        return walktime;
    }

    public float getWalkdistance()
    {
        return walkdistance;
    }

    public void setRunUnit(String runUnit)
    {
        this.runUnit = runUnit;
    }

    public String getRunUnit()
    {
        return runUnit;
    }

    public void setWalkUnit(String walkUnit)
    {
        this.walkUnit = walkUnit;
    }

    public String getWalkUnit()
    {
        return walkUnit;
    }

    public void setRunRaw(String runRaw)
    {
        this.runRaw = runRaw;
    }

    public String getRunRaw()
    {
        return runRaw;
    }

    public void setWalkRaw(String walkRaw)
    {
        this.walkRaw = walkRaw;
    }

    public String getWalkRaw()
    {
        return walkRaw;
    }

}
