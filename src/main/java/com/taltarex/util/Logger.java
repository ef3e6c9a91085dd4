package com.taltarex.util;

/**
 * The older name of the app's log; it writes through RemoteLogger.
 */
public final class Logger {

    private Logger() {
    }

    public static void log(String tag, String message) {
        RemoteLogger.log(tag, message);
    }

    public static void log(String tag, Throwable t) {
        RemoteLogger.logException(tag, t);
    }

    public static void log(String tag, String message, Throwable t) {
        RemoteLogger.log(tag, message, t);
    }

    public static void logError(String tag, Throwable t) {
        RemoteLogger.logException(tag, t);
    }
}
