/*
 * Lets a subclass supply its work as computeResult. runInBackground only calls it, so threading,
 * errors and result delivery stay with BackgroundTask.
 */
package com.taltarex.util;

import android.os.Handler;

/**
 * A BackgroundTask whose work is computeResult().
 */
public abstract class BackgroundStringTask extends BackgroundTask {

    public BackgroundStringTask(Handler handler) {
        super(handler);
    }

    public abstract String computeResult();

    @Override
    public String runInBackground() {
        return computeResult();
    }
}
