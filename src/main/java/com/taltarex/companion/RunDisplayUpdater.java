/*
 * Keeps the run screen's figures as display-ready text and pushes them to views. NumericSink
 * setters format values with the screen's settingsHelper and cache the results. setStartTime posts
 * a DisplayRefreshRunnable that copies the cache onto the views. startUpdates runs a 200 ms
 * DisplayTickRunnable loop that redraws only the elapsed and remaining times from PausableTimer.
 * findViews must run before any refresh, tick or setMessage, since those dereference the view
 * fields.
 */
package com.taltarex.companion;

import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

class RunDisplayUpdater implements NumericSink {
    /**
     * Cached display strings; the constructor seeds them with dash placeholders until real values
     * arrive.
     */
    String altDistanceText;
    String distanceText;
    String averagePaceText;
    /**
     * PausableTimer reading, in milliseconds, at which timing began; 0 means not started, and
     * refreshTimes then shows zero for both times.
     */
    long startTime;
    private TextView messageView;
    String currentPaceText;
    private TextView elapsedView;
    TextView averagePaceView;
    private TextView remainingView;
    TextView secondaryPaceView;
    /**
     * Elapsed value last accepted by setElapsed; refreshTimes adds the live timer delta to it
     * until stageDone is set.
     */
    private long elapsedOffset;
    String secondaryPaceText;
    /**
     * Set by startUpdates and cleared by stopUpdates. A tick already queued still runs once after
     * clearing, but it doesn't reschedule.
     */
    boolean updating;
    String cadenceText;
    TextView cadenceView;
    String extraText;
    TextView distanceView;
    final RunScreen screen;
    TextView extraView;
    private boolean remainingHighlighted;
    /**
     * plannedElapsed and plannedRemaining feed the remaining field: counting down from
     * plannedRemaining while remainingHighlighted is set, otherwise counting up from
     * plannedElapsed.
     */
    private long plannedElapsed;
    private long plannedRemaining;
    TextView currentPaceView;
    /**
     * Set by setElapsed when alwaysRun is passed and never cleared; from then on the elapsed field
     * stops advancing and shows elapsedOffset.
     */
    private boolean stageDone;
    /**
     * Never changes from false, so setters guarded by altMode accept only calls whose flag
     * argument is false.
     */
    private boolean altMode;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * this object.
     */
    private final Handler handler;
    boolean distanceHighlighted;

    public RunDisplayUpdater(RunScreen runScreen) {
        this.screen = runScreen;
        this.averagePaceText = "---";
        this.distanceText = "---";
        this.altDistanceText = "---";
        this.currentPaceText = "--:--";
        this.secondaryPaceText = "--:--";
        this.extraText = "-";
        this.cadenceText = "---";
        this.altMode = false;
        this.remainingHighlighted = false;
        this.distanceHighlighted = false;
        this.updating = false;
        this.startTime = 0;
        handler = new Handler();
    }

    public void findViews() {
        averagePaceView = (TextView) screen.findViewById(R.id.averagePaceValue);
        distanceView = (TextView) screen.findViewById(R.id.runDistanceValue);
        currentPaceView = (TextView) screen.findViewById(R.id.currentPaceValue);
        secondaryPaceView = (TextView) screen.findViewById(R.id.secondaryPace);
        extraView = (TextView) screen.findViewById(R.id.secondaryValueTime);
        elapsedView = (TextView) screen.findViewById(R.id.runTimeValue);
        remainingView = (TextView) screen.findViewById(R.id.runCompletionValue);
        messageView = (TextView) screen.findViewById(R.id.messageText);
        cadenceView = (TextView) screen.findViewById(R.id.run_time_cadence);
    }

    public void stopUpdates() {
        updating = false;
    }

    public void startUpdates() {
        updating = true;
        scheduleTick();
    }

    /**
     * Each tick reschedules itself, so calling startUpdates while a chain is already running
     * starts a second, parallel tick chain.
     */
    final void scheduleTick() {
        handler.postDelayed(new DisplayTickRunnable(this), 200);
    }

    @Override
    public void setStartTime(long startTime) {
        this.startTime = startTime;
        // Also posts a full refresh, so the cached texts and the new time origin reach the screen
        // together.
        handler.post(new DisplayRefreshRunnable(this));
    }

    @Override
    public void setPauseButtonState(boolean paused) {
        // Writes the pause button directly rather than through the text cache.
        if (paused) {
            screen.pauseButton.setBackgroundResource(R.drawable.resume_button_background);
            screen.pauseButton.setText("Resume");
        } else {
            screen.pauseButton.setBackgroundResource(R.drawable.pause_button_background);
            screen.pauseButton.setText("Pause");
        }
    }

    /**
     * Example: startTime 10000 and timer 25000 give ms 15000. With elapsedOffset 60000 the elapsed
     * field shows 75000 ms, or 60000 once stageDone is set. If highlighted, plannedRemaining 30000
     * shows 15000; otherwise plannedElapsed 0 shows 15000.
     */
    final void refreshTimes() {
        if (startTime == 0) {
            elapsedView.setText("00:00:00");
            remainingView.setText("00:00:00");
        } else {
            long ms = PausableTimer.getInstance().getElapsed() - startTime;
            // Math.abs keeps the elapsed figure non-negative, while the remaining value is not
            // clamped and turns negative once ms passes plannedRemaining.
            long elapsed = Math.abs(elapsedOffset + (stageDone ? 0 : ms));
            elapsedView.setText(RunFormatter.formatSignedMillis(elapsed));
            long rem;
            if (remainingHighlighted) {
                rem = plannedRemaining - ms;
            } else {
                rem = plannedElapsed + ms;
            }
            // Calculate difference.
            remainingView.setText(RunFormatter.formatSignedMillis(rem));
        }
    }

    @Override
    public void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    @Override
    public void setAverageDistance(float distance, boolean isCurrentStage) {
        // Accepted only when isCurrentStage matches altMode; the formatted distance is stored in
        // averagePaceText and appears in the average pace view.
        if (altMode == isCurrentStage) {
            averagePaceText = screen.settingsHelper.formatDistance(distance);
        }
    }

    @Override
    public void setHeartRate(double rate) {
        // Unused.
    }

    @Override
    public void setSpeed(double speed, boolean average) {
        // Unused.
    }

    @Override
    public void setCalories(double calories) {
        // Unused.
    }

    @Override
    public void setDistance(float distance) {
        distanceText = screen.settingsHelper.formatDistance(distance);
    }

    @Override
    public void setAltitude(double altitude) {
        // Unused.
    }

    @Override
    public void setElapsed(long elapsed, boolean stageOverride, boolean alwaysRun) {
        // This button swap runs before the mode check below, so even updates that are otherwise
        // ignored can hide skip and show finish.
        if (alwaysRun) {
            // Finish replaces skip only while the service is bound and its status is neither
            // CLOSED nor COMPLETE.
            if (screen.runService != null &&
                    screen.runService.getStatus() != RunServiceStatus.CLOSED &&
                    screen.runService.getStatus() != RunServiceStatus.COMPLETE) {
                screen.finishButton.setVisibility(View.VISIBLE);
                screen.skipButton.setVisibility(View.GONE);
            }
        }

        // Updates for the other mode are dropped. Once stageDone is set, later non-override
        // updates are dropped too, so the first alwaysRun value becomes the final elapsed figure.
        if (altMode != stageOverride)
            return;
        if (!stageOverride && stageDone)
            return;

        elapsedOffset = elapsed;
        // The value that sets stageDone is stored first, so it is the one the display keeps.
        stageDone |= alwaysRun;
    }

    @Override
    public void setPlannedElapsed(long elapsed) {
        this.plannedElapsed = elapsed;
    }

    @Override
    public void setCurrentPace(double currentPace, boolean showingPrimary) {
        // Uses the same altMode filter as setAverageDistance, so only the matching pace source
        // reaches currentPaceText.
        if (altMode == showingPrimary) {
            currentPaceText = screen.settingsHelper.formatPace(currentPace);

        }
    }

    @Override
    public void setSecondaryPace(double secondary) {
        secondaryPaceText = screen.settingsHelper.formatPace(secondary);
    }

    @Override
    public void setMessage(String message) {
        // Unlike the cached setters, this writes to the view at once, so it needs findViews to
        // have run and must be called on the view's thread.
        messageView.setText(message);
    }

    @Override
    public void setCadence(int cadence) {
        // Plain decimal with no units, e.g. 172 becomes "172".
        cadenceText = cadence + "";
    }

    @Override
    public void setAltDistance(float distance, boolean countdown) {
        // The colour is set only when the highlight flips. Highlighting needs both the screen's
        // countdownEnabled and the countdown argument; when on, the text turns rgb(255, 100, 100),
        // otherwise white.
        if (distanceHighlighted != (screen.countdownEnabled && countdown)) {
            distanceHighlighted = screen.countdownEnabled && countdown;
            distanceView.setTextColor(distanceHighlighted ? Color.rgb(255, 100, 100) : Color.WHITE);
        }
        altDistanceText = screen.settingsHelper.formatDistance(distance);
    }

    @Override
    public void setRemaining(long delta, boolean countdown) {
        // This highlight also selects which formula refreshTimes uses for the remaining field.
        if (remainingHighlighted != (screen.countdownEnabled && countdown)) {
            remainingHighlighted = screen.countdownEnabled && countdown;
            remainingView.setTextColor(remainingHighlighted ? Color.rgb(255, 100, 100) : Color.WHITE);
        }
        plannedRemaining = delta;
    }
}
