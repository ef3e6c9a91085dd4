package com.taltarex.companion.hrm;

import android.content.Context;

/**
 * Creates an HrmMonitor for a given tag. Some implementations ignore ctx.
 */
interface MonitorFactory {
    HrmMonitor create(String tag, Context ctx);
}
