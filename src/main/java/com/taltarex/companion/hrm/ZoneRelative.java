/*
 * Three positions relative to a zone (low, in-zone and high), each pairing a drawable resource
 * with its display text.
 */
package com.taltarex.companion.hrm;

import com.taltarex.companion.R;

public enum ZoneRelative {

	LOW(R.drawable.zone_low, "Low"),
	MED(R.drawable.zone_normal, "In-zone"),
	HIGH(R.drawable.zone_high, "High")
	;
	
	private int imageResource;
	private String display;

	ZoneRelative(int res, String disp) {
		imageResource = res;
		display = disp;
	}
	
	public int getImageResource() {
		return imageResource;
	}
	
	public String getDisplay() {
		return display;
	}
}
