/*
 * Formats and parses run times, paces and distances, choosing miles or kilometres and pace or
 * speed from the default shared preferences. The preferences are loaded lazily. The units setting
 * is cached per instance, while the pace-mode flag is read on every call. Distances are in meters,
 * with 1609 meters to the mile, and durations are in milliseconds.
 */
package com.taltarex.companion;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.taltarex.util.RemoteLogger;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class RunFormatter {
    private final static DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
    private final static NumberFormat twoDecimalFormat = new DecimalFormat("##0.00");
    private final Context context;

    private SharedPreferences prefs;
    /**
     * -1 means the units preference has not been read yet. After the first read this holds the
     * parsed value, so later changes to the setting are not seen by this instance.
     */
    private int unitCache = -1;

    public RunFormatter(Context context) {
        this.context = context;
    }

    /**
     * Example: -61000 gives '-01:01'.
     */
    public static String formatSignedMillis(long millis) {
        return (millis < 0 ? "-" : "") + formatHoursMinutesSeconds(Math.abs(millis));
    }

    private static String formatMinutesSeconds(long millis) {
        // Drops the leftover milliseconds, then splits the whole seconds. Minutes wrap at 60, so
        // 3661000 ms shows as '01:01'.
        long secondsFull = (millis - millis % 1000L) / 1000L;
        long seconds = secondsFull % 60;
        long minutesFull = (secondsFull - seconds) / 60L;
        long minutes = minutesFull % 60;

        return String.format("%02d:%02d", minutes, seconds);
    }

    private static String formatHoursMinutesSeconds(long millis) {
        long secondsFull = (millis - millis % 1000L) / 1000L;
        long seconds = secondsFull % 60;
        long minutesFull = (secondsFull - seconds) / 60L;
        long minutes = minutesFull % 60;
        // Hours wrap at 24 and appear only when non-zero: 3723000 ms gives '1:02:03', and 62000 ms
        // gives '01:02'.
        long hours = (((minutesFull - minutes) / 60) % 24);

        if (hours == 0)
            return String.format("%02d:%02d", minutes, seconds);
        return String.format("%01d:%02d:%02d", hours, minutes, seconds);
    }

    public String formatPace(double minutesPerMile) {
        String result = "--:--";

        if (minutesPerMile > 0) {
            if (isPaceMode()) {
                // Shown as speed; 96.54 is 60 minutes times 1.609 km per mile
                switch (getUnit()) {
                    case IMPERIAL:
                        // Example: a pace of 8 min/mile shows as 7.5 in imperial and as 12.1 in
                        // metric.
                        result = oneDecimalFormat.format(60.0 / minutesPerMile);
                        break;
                    case METRIC:
                        result = oneDecimalFormat.format(96.54 / minutesPerMile);
                        break;
                }
            } else {
                switch (getUnit()) {
                    case IMPERIAL:
                        // 8 min/mile gives 480000 ms, shown as '08:00'. In metric, 8 / 1.609 is
                        // about 4.972 min/km, which truncates to 298321 ms and shows as '04:58'.
                        result = formatMinutesSeconds(Math.abs((long) (minutesPerMile * 60000.0)));
                        break;
                    case METRIC:
                        result = formatMinutesSeconds(Math.abs((long) (minutesPerMile / 1.609 * 60000.0)));
                        break;
                }
            }
        }

        return result;
    }

    private String getPref(String key, String defaultValue) {
        ensurePrefs();
        return prefs.getString(key, defaultValue);
    }

    private void ensurePrefs() {
        synchronized (this) {
            if (prefs == null)
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    public Unit getUnit() {
        if (unitCache < 0) {
            // Any stored value other than 0 selects metric; a non-numeric value makes parseInt
            // throw.
            unitCache = Integer.parseInt(getPref("units", "0"));
        }

        return unitCache == 0 ? Unit.IMPERIAL : Unit.METRIC;
    }

    public boolean isPaceMode() {
        ensurePrefs();
        return prefs.getBoolean("paceMode", false);
    }

    public String getDistanceUnitName() {
        return getUnit() == Unit.IMPERIAL ? "miles" : "km";
    }

    public String getPaceUnitName() {
        if (isPaceMode())
            return getUnit() == Unit.IMPERIAL ? "mph" : "kph";

        return getUnit() == Unit.IMPERIAL ? "min/mile" : "min/km";
    }

    public String formatDistance(float meters) {
        return formatDistanceWithDefault(meters, "---");
    }

    public String formatDistanceWithDefault(float meters, String defaultValue) {
        String result = defaultValue;

        // Non-positive distances return the given default; 5000 m shows as '3.11' in miles and
        // '5.00' in km.
        if (meters > 0) {
            switch (getUnit()) {
                case IMPERIAL:
                    result = twoDecimalFormat.format(meters / 1609.0);
                    break;
                case METRIC:
                    result = twoDecimalFormat.format(meters / 1000.0);
                    break;
            }
        }

        return result;
    }

    public float parseDistance(String input) {
        try {
            // Example: '5' gives 8045 m in imperial and 5000 m in metric. Text that does not parse
            // is logged and yields 0.
            float inputDistance = Float.parseFloat(input);

            switch (getUnit()) {
                case IMPERIAL:
                    return inputDistance * 1609;
                case METRIC:
                    return inputDistance * 1000;
            }
        } catch (NumberFormatException e) {
            RemoteLogger.logException("FORMAT", e);
        }

        return 0;
    }

    public long parseDuration(String input) {
        // Input needs at least one colon: for '45', lastIndexOf gives -1 and substring(0, -1)
        // throws.
        int lastSeparator = input.lastIndexOf(':');
        long seconds = Long.parseLong(input.substring(lastSeparator + 1));
        long minutes = 0;
        String minuteString = input.substring(0, lastSeparator);
        // Example: '1:02:03' splits into 3 seconds and '1:02', which is 62 minutes, so the result
        // is (3 + 3720) * 1000 = 3723000 ms. '5:30' gives 330000 ms.
        if (minuteString.contains(":")) {
            // Have hours
            int minutesFirst = minuteString.indexOf(':');
            minutes = Long.parseLong(minuteString.substring(minutesFirst + 1))
                    + 60 * Long.parseLong(minuteString.substring(0, minutesFirst));
        } else {
            minutes = Long.parseLong(minuteString);
        }

        return (seconds + minutes * 60) * 1000;
    }
}
