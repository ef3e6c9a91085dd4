/*
 * Builds a ContextMonitor for the given address, passing the Context through to it.
 */
package com.taltarex.companion.hrm;

import android.content.Context;

class ContextMonitorFactory implements MonitorFactory {
    @Override
    public HrmMonitor create(String address, Context ctx) {
        return new ContextMonitor(address, ctx);
    }
}
