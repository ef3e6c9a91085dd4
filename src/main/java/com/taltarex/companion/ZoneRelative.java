/*
 * Maps the zone names LOW, MED and HIGH to a heart drawable and a display label; the watch face
 * picks the heart image by zone name.
 */
package com.taltarex.companion;

public enum ZoneRelative {
    LOW(R.drawable.heart_low, "Low"), MED(R.drawable.heart_ok, "In-zone"), HIGH(R.drawable.heart_high, "High");

    private int imageResource;
    private String display;

    ZoneRelative(int imageResource, String display) {
        this.imageResource = imageResource;
        this.display = display;
    }

    public int getImageResource() {
        return imageResource;
    }

    public String getDisplay() {
        return display;
    }
}
