/*
 * Shares one GoogleAnalyticsTracker session among callers by counting references on a single
 * lazily created instance. Callers call init with the Application once, then pair each start2 with
 * a stop2. The library session starts on the first start2 and stops when the count drops back to
 * zero.
 */
package com.taltarex.companion;

import android.app.Application;
import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AnalyticsTracker {
    protected Context appContext;
    protected String trackingId;
    protected Integer dispatchPeriod;
    /**
     * Number of start2 calls not yet matched by stop2; the library session is open while this is
     * above zero.
     */
    protected int refCount = 0;

    protected static AnalyticsTracker instance;

    protected AnalyticsTracker(String trackingId, Application appContext) {
		this.trackingId = trackingId;
		this.appContext = appContext;
	}

    public void start2() {
        if (refCount == 0) {
            if (dispatchPeriod == null)
                GoogleAnalyticsTracker.getInstance().start(trackingId, appContext);
            else
                GoogleAnalyticsTracker.getInstance().start(trackingId, dispatchPeriod, appContext);
        }

        ++refCount;
    }

    public void stop2() {
        refCount = Math.max(refCount - 1, 0);

        if (refCount == 0)
            GoogleAnalyticsTracker.getInstance().stop();
    }

    /**
     * Creates the instance on the first call only; later calls return it and ignore their
     * argument.
     */
    public static AnalyticsTracker init(Application appContext) {
        if (instance == null) {
            instance = new AnalyticsTracker("UA-00000000-0", appContext);
        }

        return instance;
    }

    /**
     * Returns null until init has run.
     */
    public static AnalyticsTracker get() {
        return instance;
    }
}
