package com.taltarex.util;

import android.os.Handler;

/**
 * Work that returns a string: run() does it on the calling thread, start() on a thread of its own.
 * The result goes to onResult, on the handler's thread when there is a handler.
 */
public abstract class BackgroundTask extends Thread {

    private final Handler handler;

    public BackgroundTask(Handler handler) {
        this.handler = handler;
    }

    public abstract String runInBackground();

    public abstract void onResult(String result);

    public void onError(Throwable t) {
        RemoteLogger.logException("TASK", t);
    }

    @Override
    public void run() {
        final String result;
        try {
            result = runInBackground();
        } catch (Throwable t) {
            onError(t);
            return;
        }
        if (handler == null) {
            onResult(result);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onResult(result);
                }
            });
        }
    }
}
