/*
 * Turns name/value pairs into a single label and sends it to the analytics tracker as one event,
 * with the package name as category and value 1. It then dispatches at once, without waiting for
 * the tracker's own schedule.
 */
package com.taltarex.util;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Sends an app event with its name/value pairs to the analytics tracker.
 */
public final class Analytics {

    private Analytics() {
    }

    public static void sendAnalyticsAsync(Context context, String event, String[][] values) {
        StringBuilder label = new StringBuilder();
        // Each pair gives name=value, joined by &, in array order; for example
        // {{"a","1"},{"b","2"}} gives a=1&b=2.
        for (String[] pair : values) {
            if (label.length() > 0) {
                label.append('&');
            }
            label.append(pair[0]).append('=').append(pair[1]);
        }
        GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
        tracker.trackEvent(context.getPackageName(), event, label.toString(), 1);
        tracker.dispatch();
    }
}
