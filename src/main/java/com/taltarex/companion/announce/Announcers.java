/*
 * Holds the run state, unit and switches that the status announcers share, builds those
 * announcers, and turns distances, paces and times into spoken English. Each announcer receives
 * this object in its constructor and reads state, monitor, announcing, unit and context from it,
 * then calls the append helpers here. So the unit and showSpeed chosen here shape every phrase,
 * and a setAnnouncing call is seen by the announcers that check the flag on their next call.
 */
package com.taltarex.companion.announce;

import android.content.Context;

import com.taltarex.companion.HeartRateZoneAlerts;
import com.taltarex.companion.RunTracker;
import com.taltarex.companion.StageCompletion;
import com.taltarex.companion.Unit;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class Announcers {

    /**
     * Locale.US fixes a dot as the decimal separator whatever the device locale.
     */
    private static final NumberFormat distanceFormat = NumberFormat
            .getNumberInstance(Locale.US);
    private static final NumberFormat yardFormat = NumberFormat
            .getNumberInstance(Locale.US);
    private static final NumberFormat paceFormat = NumberFormat
            .getNumberInstance(Locale.US);

    static {
        // getNumberInstance is declared to return NumberFormat, so the fraction-digit limits are
        // set only after a type check: 2 for distances, 0 for yards and 1 for speeds.
        if (distanceFormat instanceof DecimalFormat) {
            ((DecimalFormat) distanceFormat).setMaximumFractionDigits(2);
        }
        if (yardFormat instanceof DecimalFormat) {
            ((DecimalFormat) yardFormat).setMaximumFractionDigits(0);
        }
        if (paceFormat instanceof DecimalFormat) {
            ((DecimalFormat) paceFormat).setMaximumFractionDigits(1);
        }
    }

    final RunTracker state;
    final Unit unit;
    private final boolean showSpeed;
    final HeartRateZoneAlerts monitor;
    boolean announcing;
    Context context;

    public Announcers(final RunTracker state, final Unit unit, final boolean showSpeed,
                      boolean announcing, Context context, HeartRateZoneAlerts monitor) {
        this.state = state;
        this.unit = unit;
        this.showSpeed = showSpeed;
        this.announcing = announcing;
        this.context = context;
        this.monitor = monitor;
    }

    public void setAnnouncing(boolean announcing) {
        this.announcing = announcing;
    }

    /**
     * Set which of the status Configurables will be included in the status
     * Speech updates
     *
     * @param names the names of enabled status Configurables
     */
    public Configurable[] setEnabledAnnouncers(String[] names) {
        // Names are matched against each announcer's getName. Unknown names are ignored,
        // duplicates collapse in the set, and any announcer not named ends up disabled.
        Set<String> enabled = new HashSet<String>();
        enabled.addAll(Arrays.asList(names));
        // Each call builds new announcers, so flags set on an earlier array are not carried over.
        Configurable[] announcers = createAnnouncers();
        for (Configurable configurable : announcers) {
            configurable.setEnabled(enabled.contains(configurable.getName()));
        }
        return announcers;
    }

    public Configurable[] createAnnouncers() {
        return new Configurable[]{
                new Announcers$IntervalName(this), new Announcers$IntervalsRemaining(this),
                new Announcers$SegmentPace(this), new Announcers$IntervalPace(this),
                new Announcers$AveragePace(this),
                new Announcers$IntervalDistance(this), new Announcers$TotalDistance(this),
                new Announcers$TotalTime(this),
                new Announcers$IntervalDistanceRemaining(this),
                new Announcers$IntervalTimeRemaining(this),
                new Announcers$IntervalTime(this),
                new Announcers$Calories(this), new Announcers$HeartRate(this),
                new Announcers$PaceTarget(this)};
    }

    void appendStageDistance(final StringBuilder msg,
                             final StageCompletion sc) {
        appendDistance(msg, sc.getAccumDistance());
    }

    /**
     * distance is in metres. For example, 4827 m gives "3 miles" in imperial and "4.83 kilometres" in
     * metric. Any other unit appends nothing.
     */
    void appendDistance(final StringBuilder msg, final float distance) {
        switch (unit) {
            case IMPERIAL:
                msg.append(distanceFormat.format(distance / 1609d)).append(" miles");
                break;
            case METRIC:
                msg.append(distanceFormat.format(distance / 1000d)).append(
                        " kilometres");
                break;
            default:
                break;
        }
    }

    /**
     * The distance is in metres and has no fraction digits: 45.7 m is spoken as "50 yards" (45.7 ×
     * 1.0936 = 49.98) or as "46 metres"; other units append nothing.
     */
    void appendShortDistance(final StringBuilder msg,
                             final float distance) {
        switch (unit) {
            case IMPERIAL:
                msg.append(yardFormat.format(distance * 1.0936)).append(" yards");
                break;
            case METRIC:
                msg.append(yardFormat.format(distance)).append(" metres");
                break;
            default:
                break;
        }

    }

    public void appendPace(final StringBuilder msg, final StageCompletion sc) {
        // The pace figure is treated as minutes per mile: imperial uses it as it is, and metric
        // divides it by 1.609.
        final double pace = sc.getPace();
        if (showSpeed) {
            switch (unit) {
                case IMPERIAL:
                    // With showSpeed, a pace of 8 gives 60 / 8 = "7.5", and the metric branch
                    // gives 60 × 1.609 / 8 = 12.07, spoken as "12.1".
                    msg.append(paceFormat.format(60 / pace));
                    break;
                case METRIC:
                    msg.append(paceFormat.format((60 * 1.609) / pace));
                    break;
                default:
                    // do nothing
                    break;
            }
            msg.append(" ");
        } else {
            double minPace = pace;
            if (unit == Unit.METRIC) {
                minPace /= 1.609;
            }
            // Whole minutes, then seconds truncated from the fraction: 8.5 becomes "8 minutes 30"
            // in imperial, and 8.5 / 1.609 = 5.283 becomes "5 minutes 16" in metric. Zero seconds
            // are left out.
            final int mins = (int) Math.floor(minPace);
            msg.append(mins);
            msg.append(" minutes ");
            final int secs = (int) Math.floor((minPace - mins) * 60);
            if (secs > 0) {
                msg.append(secs);
            }
        }
        msg.append(". ");
    }

    public void appendTime(final StringBuilder msg, final long elapsed) {

        // elapsed is in milliseconds and is split into whole minutes and leftover seconds: 125,000
        // gives "2 minutes 5", and 60,000 gives "1 minute " because zero seconds are left out.
        final int minsInt = (int) (elapsed / 60000);
        msg.append(minsInt);
        msg.append(minsInt == 1 ? " minute " : " minutes ");
        final int secs = (int) (elapsed / 1000 % 60);
        if (secs > 0) {
            msg.append(secs);
        }
    }

}
