/*
 * Maps a Bluetooth device name to a monitor kind by regex and builds the matching monitor.
 * findByName tries each constant in declaration order and returns the first whose pattern occurs
 * anywhere in the name and whose minimum SDK is met. createDeviceFor passes the address to that
 * constant's factory.
 */
package com.taltarex.companion.hrm;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum HRMTypes {
	POLAR("Polar iWL", new LegacyMonitorFactory()),
	ST("ST HRM", new SimpleMonitorFactory()),
	HXM("HXM", new BleMonitorFactory()),
	RHYTHM("Scosche", new ContextMonitorFactory(), Build.VERSION_CODES.GINGERBREAD_MR1);
	
	private Pattern pattern;
	private MonitorFactory factory;
	private int minSdkVersion;

	HRMTypes(String pattern, MonitorFactory factory) {
		// Constants without an explicit minimum accept SDK 8 and up.
		this(pattern, factory, 8);
	}
	
	HRMTypes(String pattern, MonitorFactory factory, int minSdkVersion) {
		this.pattern = Pattern.compile(pattern);
		this.factory = factory;
		this.minSdkVersion = minSdkVersion;
	}

	
	public HrmMonitor createDevice(String address, Context ctx) {
		return factory.create(address, ctx);
	}
	
	public boolean matches(String name) {
		Matcher m = pattern.matcher(name);
		return Build.VERSION.SDK_INT >= minSdkVersion && m.find();
	}
	
	public static HrmMonitor createDeviceFor(String name, String address, Context c) {
		HRMTypes type = findByName(name);
		
		if (type == null) {
			return null;
		}
		
		return type.createDevice(address, c);
	}
	
	public static HRMTypes findByName(String name) {
		// A null name, or one that no constant matches, yields null here and in createDeviceFor.
		if (name == null) return null;
		
		for(HRMTypes t: HRMTypes.values()) {
			Log.i("HRM", "Checking: " + name);
			if (t.matches(name)) {
				Log.i("HRM", "Found: " + name);
				return t;
			}
		}
		
		return null;
	}
}
