package com.taltarex.util;

import android.content.Context;

/**
 * Records how the user answered a dialog.
 */
public final class DialogTracker {

    private DialogTracker() {
    }

    public static void track(Context context, String dialog, String[][] answers) {
        Analytics.sendAnalyticsAsync(context, dialog, answers);
    }
}
