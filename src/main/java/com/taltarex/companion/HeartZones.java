/*
 * Lists three heart-rate training zones, each with a display title and bounds given as fractions;
 * HARD, for example, spans 0.8 to 0.9, matching its 80%-90% title.
 */
package com.taltarex.companion;

public enum HeartZones {
	
	FAT("Fat burn (60%-70%)", 0.7f, 0.6f),
	CARDIO("Cardio (70%-80%)", 0.8f, 0.7f),
	HARD("Anaerobic (80%-90%)", 0.9f, 0.8f);
	
	private String title;
	private float high;
	private float low;

	private HeartZones(String title, float high, float low) {
		this.title = title;
		this.high = high;
		this.low = low;
	}
	
	public float getHigh() {
		return high;
	}
	
	public float getLow() {
		return low;
	}

	@Override
	public String toString() {
		return title;
	}
}
