/*
 * Adds the tracker's count of flagged stages as "run intervals left", only on the call with
 * nextInterval false, and without checking announcing.
 */
package com.taltarex.companion.announce;

public class Announcers$IntervalsRemaining extends BaseAnnouncer {

	public Announcers$IntervalsRemaining(final Announcers announcers) {
		super("Intervals Remaining",
				"The number of RUN intervals remaining (including this one). ");
		this.announcers = announcers;
	}

	final Announcers announcers;

	@Override
	public void appendStatus(final boolean nextInterval,
			final StringBuilder msg) {
		if (!nextInterval) {
			final Integer count = announcers.state.countFlaggedStages();
	        msg.append(count + " run intervals left. ");
		}
	}

}
