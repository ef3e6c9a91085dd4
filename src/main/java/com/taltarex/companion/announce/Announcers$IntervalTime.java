/*
 * Adds the time spent in an interval: the current stage when nextInterval is true, otherwise the
 * previous stage. It does not check announcing.
 */
package com.taltarex.companion.announce;

import com.taltarex.companion.PausableTimer;
import com.taltarex.companion.PlanStage;

public class Announcers$IntervalTime extends BaseAnnouncer {
	public Announcers$IntervalTime(final Announcers announcers) {
		super("Interval Time", "Time this interval");
		this.announcers = announcers;
	}

	final Announcers announcers;

	@Override
	public void appendStatus(final boolean nextInterval,
			final StringBuilder msg) {
		final long elapsed = PausableTimer.getInstance().getElapsed();
		// add the time elapsed since the last tick
		final long diff = elapsed - announcers.state.getLastTick();

		final PlanStage toUse = nextInterval ? announcers.state.getCurrentStage() : announcers.state.getPreviousStage();

        // For example, 90,000 ms accumulated plus a 4,000 ms gap since the last tick gives 94,000
        // ms, spoken as "1 minute 34".
        final long sofarThisTime = toUse.getCompletion().getAccumTime() + diff;

		msg.append(nextInterval ? "Interval time " : "Last interval time ");
		announcers.appendTime(msg, sofarThisTime);
		msg.append(". ");
	}
}
