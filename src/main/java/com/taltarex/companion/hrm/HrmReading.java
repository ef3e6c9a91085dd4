/*
 * Mutable holder for one monitor update: a state, a heart rate, a count, a zone and a message.
 * Count has a setter but no getter. A reading built with only setState, like readLoop's
 * DISCONNECTED one, has rate 0 and a null zone and message.
 */
package com.taltarex.companion.hrm;

/**
 * Abstraction for a reading from the HR monitor
 *
 */
public class HrmReading {
    private MonitorState state;
    private int rate;
    private int count;
    private ZoneRelative zone;
    private String message;

    public MonitorState getState() {
        return state;
    }

    public void setState(MonitorState state) {
        this.state = state;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public ZoneRelative getZone() {
        return zone;
    }

    public void setZone(ZoneRelative zone) {
        this.zone = zone;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
