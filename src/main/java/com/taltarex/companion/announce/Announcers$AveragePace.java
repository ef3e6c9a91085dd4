/*
 * Adds the spoken average pace over the run's active progress, but only while announcing is on;
 * the nextInterval flag is ignored and appendPace does the formatting.
 */
package com.taltarex.companion.announce;

public class Announcers$AveragePace extends BaseAnnouncer {
	public Announcers$AveragePace(final Announcers announcers) {
		super("Average Pace",
				"Your average pace since the start of the run (excludes warmup)");
		this.announcers = announcers;
	}

	final Announcers announcers;

	@Override
	public void appendStatus(final boolean nextInterval,
			final StringBuilder msg) {
		if (announcers.announcing) {
			msg.append("Average pace ");
			announcers.appendPace(msg, announcers.state.getActiveProgress());
		}
	}
}
