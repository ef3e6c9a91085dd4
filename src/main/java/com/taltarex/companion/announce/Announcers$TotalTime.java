/*
 * Adds the active progress time plus the timer time since the last tick, without checking
 * announcing.
 */
package com.taltarex.companion.announce;

import com.taltarex.companion.PausableTimer;

public class Announcers$TotalTime extends BaseAnnouncer {

	public Announcers$TotalTime(final Announcers announcers) {
		super("Total Time", "Time since the start of the run (excludes warmup)");
		this.announcers = announcers;
	}

	final Announcers announcers;

	@Override
	public void appendStatus(final boolean nextInterval,
			final StringBuilder msg) {
		// Speaks when the current stage is not done, or on the nextInterval false call when a
		// previous stage exists and is not done; in any other case nothing is added.
		if (!announcers.state.getCurrentStage().isStageDone()
				|| (!nextInterval && announcers.state.getPreviousStage() != null && !announcers.state
						.getPreviousStage().isStageDone())) {
			final long elapsed = PausableTimer.getInstance().getElapsed();
			// add the time elapsed since the last tick
			final long diff = elapsed - announcers.state.getLastTick();

			msg.append("Total time ");
			final long activeTime = announcers.state.getActiveProgress().getAccumTime()
					+ diff;
			announcers.appendTime(msg, activeTime);
			msg.append(". ");
		}
	}
}
