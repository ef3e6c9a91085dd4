package com.taltarex.companion.hrm;

import android.content.Context;

/**
 * Creates an HrmMonitor for a given Bluetooth address. Some implementations ignore ctx.
 */
interface MonitorFactory {
    HrmMonitor create(String address, Context ctx);
}
