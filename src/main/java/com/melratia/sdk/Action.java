/*
 * Holds one recorded action (type, numeric value, unit, verified flag, timestamp in seconds, extra
 * strings and a tag) and converts it to and from a flat string map. The short constructors fill in
 * defaults and end in the six-argument one. The map constructor parses the strings that asMap
 * produces, with extra carried as a JSON object string.
 */
package com.melratia.sdk;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Action {
	String _type;
	double _value;
	String _measurement_unit;
	long _timestamp;
	boolean _verified;
	Map<String,String> _extra;
	String _tag;


	/**
	 * Seconds since the epoch, truncated; every defaulting constructor stamps the action with
	 * this.
	 */
	public static long getNowTimestamp() {
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * Only this constructor and the map constructor set the tag; all the others leave it null.
	 */
	public Action(String type, double value, String measurement_unit, boolean verified, long timestamp, Map<String, String> extra, String tag) {
		this(type, value, measurement_unit, verified, timestamp, extra);
		this._tag = tag;
		
	}	
	
	public Action(String type, double value, String measurement_unit, boolean verified, long timestamp, Map<String, String> extra) {
		_type = type;
		_value = value;
		_measurement_unit = measurement_unit; 
		_timestamp = timestamp; 
		_verified = verified;
		_extra = extra;
	}
	
	/**
	 * Defaults: value 1.00, unit "*", unverified, current time, no extra map.
	 */
	public Action(String type) {
		this(type, 1.00, "*", false, getNowTimestamp(), null);
	}
	
	public Action(String type, double value) {
		this(type, value, "*", false, getNowTimestamp(), null);
	}
	
	public Action(String type, double value, String measurement_unit) {
		this(type, value, measurement_unit, false, getNowTimestamp(), null);
	}
	
	public Action(String type, double value, String measurement_unit, boolean verified) {
		this(type, value, measurement_unit, verified, getNowTimestamp(), null);
	}
	
	public Action(String type, double value, String measurement_unit, boolean verified, long timestamp) {
		this(type, value, measurement_unit, verified, timestamp, null);
	}	
	
	/**
	 * Defaults differ from the short constructors: a missing value gives 0, a missing tag gives an
	 * empty string and a missing extra gives an empty map. A malformed value or timestamp throws
	 * NumberFormatException; verified is true only for "true" in any letter case.
	 */
	public Action(Map<String, String> fullMap) { 
		
		if (!fullMap.containsKey("type")) { 
			throw new IllegalArgumentException("key 'type' not found");
		} 
		
		_type = fullMap.get("type");
		_value = fullMap.containsKey("value") ? Double.parseDouble(fullMap.get("value")) : 0;
		_measurement_unit = fullMap.containsKey("measurement_unit") ? fullMap.get("measurement_unit") : "*";
		_timestamp = fullMap.containsKey("timestamp") ? Long.parseLong(fullMap.get("timestamp")) : getNowTimestamp();
		_verified = fullMap.containsKey("verified") ? Boolean.parseBoolean(fullMap.get("verified")) : false;
		_tag = fullMap.containsKey("tag") ? fullMap.get("tag") : "";
		_extra = fullMap.containsKey("extra") ? getExtraMap(fullMap.get("extra")) : new HashMap<String, String>();
		
	}
	
	/**
	 * Copies each top-level key of a JSON object string into a map via getString. On malformed
	 * JSON the stack trace is printed and the map holds whatever was copied before the failure.
	 */
	private Map<String, String> getExtraMap(String extra) {
		
		Map<String, String> extraMap = new HashMap<String, String>();
		try	{
			JSONObject extraJson = new JSONObject(extra);
			Iterator<?> keysIterator = extraJson.keys();
			while(keysIterator.hasNext()) { 
				String key = (String)keysIterator.next();
				extraMap.put(key, extraJson.getString(key));
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		} 

		return extraMap;
	}
	
	/**
	 * Every field becomes a string, so the map constructor can parse it back; for example, value 1
	 * becomes "1.0" and verified becomes "false". The extra key is written only when extra is
	 * non-null.
	 */
	public Map<String, String> asMap() { 
		Map<String, String> retVal = new HashMap<String, String>();
		retVal.put("type", _type);
		retVal.put("value", String.valueOf(_value));
		retVal.put("measurement_unit", _measurement_unit);
		retVal.put("timestamp", String.valueOf(_timestamp));
		retVal.put("verified", String.valueOf(_verified));
		retVal.put("tag", _tag);
		if (_extra != null) {
			JSONObject json = new JSONObject();
			for(Map.Entry<String, String> item : _extra.entrySet()) {
				try {
					json.put(item.getKey(), item.getValue());
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}
			retVal.put("extra", json.toString());
		}
		
		return retVal;
	}
	
	public String getTag() {
		return _tag;
	}
}
