/*
 * Keeps an ordered list of recorded locations and converts the whole record to Java serialization
 * bytes and back, so what toBytes writes is what fromBytes reads.
 */
package com.taltarex.companion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

public class PlanRecord implements Serializable {

	/**
	 * Bytes from toBytes can be read back by fromBytes only while the stored id still matches this
	 * one.
	 */
	static final long serialVersionUID = 5319556508862118946L;
	
	private final List<RecordedLocation> locations;
	
	public PlanRecord() {
		this.locations = new ArrayList<RecordedLocation>();
	}
	
	public void addLocation(RecordedLocation loc) {
		locations.add(loc);
	}
	
	public List<RecordedLocation> getLocations() {
		// Returns the live list rather than a copy, so changes made by the caller change this
		// record.
		return locations;
	}
	
	public byte[] toBytes() {
		byte[] result;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutput out = null;
			
			out = new ObjectOutputStream(bos);   
			// Every stored RecordedLocation must be serializable; otherwise this write throws an
			// IOException and an empty array is returned.
			out.writeObject(this);
			result = bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			result = new byte[0];
		}
		return result;
	}
	
	public static PlanRecord fromBytes(byte[] data) {
		PlanRecord result;
		// Null input, unreadable bytes, or the empty array toBytes returns on failure all give
		// null.
		if (data == null) {
			result = null;
		} else {
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				ObjectInputStream ois = null;

				ois = new ObjectInputStream(bais);
				result = (PlanRecord) ois.readObject();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
				result = null;
			} catch (IOException e) {
				e.printStackTrace();
				result = null;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				result = null;
			}
		}
		return result;
	}
}
