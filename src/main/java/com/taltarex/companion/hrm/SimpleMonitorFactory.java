package com.taltarex.companion.hrm;

import android.content.Context;

/**
 * Builds a SimpleMonitor for the given address, ignoring the Context argument.
 */
class SimpleMonitorFactory implements MonitorFactory {
    @Override
    public HrmMonitor create(String address, Context ctx) {
        return new SimpleMonitor(address);
    }
}
