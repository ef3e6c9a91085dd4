/*
 * Writes at verbose level to logcat; String.valueOf logs a null message as "null".
 */
package com.taltarex.util;

import android.util.Log;

/**
 * Debug-level log lines.
 */
public final class DebugLog {

    private DebugLog() {
    }

    public static void log(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }
}
