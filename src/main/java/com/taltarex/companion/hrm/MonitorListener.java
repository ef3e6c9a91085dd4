package com.taltarex.companion.hrm;

/**
 * Listener interface for monitor readings.
 */
public interface MonitorListener {
    /**
     * Called once for each reading the monitor produces, including state changes such as
     * DISCONNECTED.
     */
    void onReading(HrmReading reading);
}
