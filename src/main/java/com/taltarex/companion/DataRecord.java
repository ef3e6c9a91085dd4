package com.taltarex.companion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The data points logged during a run (time, distance, pace, heart rate), with flags telling
 * whether heart rate and pace were recorded. Stored as Java-serialized bytes, like PlanRecord.
 */
public class DataRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean hrPresent;
	private boolean pacePresent;
	private final List<DataPoint> dataPoints = new ArrayList<DataPoint>();

	public boolean hasHeartRate() {
		return hrPresent;
	}

	public boolean hasPace() {
		return pacePresent;
	}

	public List<DataPoint> getDataPoints() {
		return dataPoints;
	}

	public void setHrPresent(boolean hrPresent) {
		this.hrPresent = hrPresent;
	}

	public void setPacePresent(boolean pacePresent) {
		this.pacePresent = pacePresent;
	}

	public void setHasHeartRate(boolean hasHeartRate) {
		setHrPresent(hasHeartRate);
	}

	/**
	 * Locations give the pace, so a located run has a pace series.
	 */
	public void setHasLocation(boolean hasLocation) {
		setPacePresent(hasLocation);
	}

	/**
	 * Returns an empty array on IOException, never null.
	 */
	public byte[] toBytes() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(this);
			out.close();
			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return new byte[0];
		}
	}

	/**
	 * Returns null for null input and for any stream, I/O or class-lookup failure.
	 */
	public static DataRecord fromBytes(byte[] data) {
		if (data == null) {
			return null;
		}
		try {
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
			return (DataRecord) ois.readObject();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	public byte[] serialize() {
		return toBytes();
	}

	public static DataRecord deserialize(byte[] data) {
		return fromBytes(data);
	}
}
