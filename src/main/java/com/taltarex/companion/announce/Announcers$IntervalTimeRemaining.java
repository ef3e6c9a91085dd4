/*
 * Adds the time left in the current stage when that stage is time based; other stage modes append
 * nothing, and neither announcing nor nextInterval is checked.
 */
package com.taltarex.companion.announce;

import com.taltarex.companion.PausableTimer;
import com.taltarex.companion.PlanStage;
import com.taltarex.companion.PlanStageMode;

public class Announcers$IntervalTimeRemaining extends BaseAnnouncer {
	public Announcers$IntervalTimeRemaining(final Announcers announcers) {
		super(
				"Interval Time Remaining",
				"Time remaining this interval (only for time based intervals)");
		this.announcers = announcers;
	}

	final Announcers announcers;

	@Override
	public void appendStatus(final boolean nextInterval,
			final StringBuilder msg) {

		final long elapsed = PausableTimer.getInstance().getElapsed();

		final long diff = elapsed - announcers.state.getLastTick();

		final PlanStage curStage = announcers.state.getCurrentStage();
		if (curStage.getStageMode() == PlanStageMode.TIME) {

			// The time since the last tick is added so the remainder matches the timer now, as the
			// interval time announcer does.
			final long sofarThisTime = curStage.getCompletion().getAccumTime() + diff;

			final long target = curStage.getTimeTarget();
			final long rem = target - sofarThisTime;


	        // appendTime drops milliseconds, so 29,400 ms left becomes 30,400 and is spoken as "0
	        // minutes 30".
	        announcers.appendTime(msg, rem + 1000L); // round up to the next second

			msg.append(" remaining. ");
		}
	}
}
