package com.taltarex.util;

import android.util.Log;

/**
 * Log lines of the app's parts, tagged by part ("GPS", "AUTH", ...), written to logcat.
 */
public final class RemoteLogger {

    private RemoteLogger() {
    }

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void log(String tag, String message, Throwable t) {
        Log.w(tag, String.valueOf(message), t);
    }

    public static void logDetailed(String tag, String message, Throwable t) {
        Log.e(tag, String.valueOf(message), t);
    }

    public static void logException(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t), t);
    }
}
