/*
 * Serializable sample of time, distance, pace, heart rate and a stage indicator. Time, heart rate
 * and stage indicator are final; distance and pace are not.
 */
package com.taltarex.companion;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class DataPoint
    implements Serializable
{

    /**
     * Fixed, so data serialized earlier still matches this class.
     */
    private static final long serialVersionUID = 1607461923168311290L;
    private final long time;
    private float distance;
    private float pace;
    private final int heartRate;
    private final String stageIndicator;

    public long getTime()
    {
        return time;
    }

    public float getPace()
    {
        return pace;
    }

    public void setPace(float pace)
    {
        this.pace = pace;
    }

    public int getHeartRate()
    {
        return heartRate;
    }

    public DataPoint(long time, float distance, float pace, int heartRate, String stageIndicator)
    {
        this.time = time;
        this.distance = distance;
        this.pace = pace;
        this.heartRate = heartRate;
        this.stageIndicator = stageIndicator;
    }

    /**
     * After default deserialization, a NaN or infinite distance becomes 0 and a NaN or infinite
     * pace becomes 59, so later arithmetic sees finite values.
     */
    private void readObject(ObjectInputStream stream)
        throws IOException, ClassNotFoundException
    {
        stream.defaultReadObject();
        if(Float.isNaN(distance)|| Float.isInfinite(distance))
        	distance = 0.0F;
        if(Float.isNaN(pace) || Float.isInfinite(pace))
            pace = 59.0F;
    }
}
