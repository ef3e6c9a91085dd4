/*
 * Plain record of a rating, free text and reply flag, plus device details.
 */
package com.taltarex.companion.server;

public class Feedback {
    public DeviceInfo info = new DeviceInfo();
    public int rating;
    public String better;
    public boolean reply;
}
