/*
 * Serializable record of one location fix: its position, altitude and stage label, plus a time
 * measured from the run's start.
 */
package com.taltarex.companion;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class RecordedLocation implements Serializable{
    
    private double latitude;
    private double longitude;
    private double altitude;
    private long time;
    private String stageIndicator;
    
    /**
     * Uses serialization so do not change without adding a version number to
     * allow old files to be parsed.
     */
    static final long serialVersionUID = -3652171844224878511L;

    public RecordedLocation() {}
    
    public RecordedLocation(Location l, long startTime, String stageIndicator) {
        this.latitude = l.getLatitude();
        this.longitude = l.getLongitude();
        this.altitude = l.getAltitude();
        this.stageIndicator = stageIndicator;
        // The fix time in milliseconds first goes through PausableTimer's pause adjustment and
        // then has startTime subtracted; e.g. an adjusted 65,000 with a startTime of 5,000 stores
        // 60,000.
        this.time = PausableTimer.getInstance().subtractPauseOffset(l.getTime()) - startTime;
    }

	public String getStageIndicator() {
		return stageIndicator;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public LatLng toLatLng() {
		return new LatLng(getLatitude(), getLongitude());
	}

    
}
