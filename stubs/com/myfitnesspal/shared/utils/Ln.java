// Stand-in for the MyFitnessPal SDK's Ln logger (outside SDK, not available here): formats and writes to the Android log.
package com.myfitnesspal.shared.utils;

import android.util.Log;

public final class Ln {
    private Ln() {
    }

    public static int d(String format, Object... args) {
        return Log.d("MFP", args.length == 0 ? format : String.format(format, args));
    }
}
