/*
 * Acts as an uncaught-exception handler that starts a background crash report for the error, waits
 * up to five seconds so the report has time to go out, and then passes the error to the handler it
 * wraps.
 */
package com.taltarex.companion;

class CrashReportHandler implements Thread.UncaughtExceptionHandler {

    final TaltaRex app;
    final Thread.UncaughtExceptionHandler defaultHandler;

    CrashReportHandler(TaltaRex app, Thread.UncaughtExceptionHandler defaultHandler) {
        this.app = app;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        new CrashReportTask(this, error).execute(true);
        try {
            // This blocks the crashing thread. An interrupt ends the wait early, and the report's
            // completion is never checked either way.
            Thread.sleep(5000);
        } catch (InterruptedException ignored) {
        }
        defaultHandler.uncaughtException(thread, error);
    }

}
