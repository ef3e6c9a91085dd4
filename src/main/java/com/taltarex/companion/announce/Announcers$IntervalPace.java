/*
 * Adds interval pace while announcing is on. With nextInterval true it uses the current stage's
 * completion; otherwise it uses the previous stage's and appends nothing when that is null. Unlike
 * the distance announcer, it never checks whether a stage is done.
 */
package com.taltarex.companion.announce;

public class Announcers$IntervalPace extends BaseAnnouncer {
	public Announcers$IntervalPace(final Announcers announcers) {
		super("Interval Pace", "Your pace for the current or just finished interval");
		this.announcers = announcers;
	}

	final Announcers announcers;

	@Override
	public void appendStatus(final boolean nextInterval,
			final StringBuilder msg) {
		if (announcers.announcing) {
			if (nextInterval) {
				msg.append("Interval pace ");
				announcers.appendPace(msg, announcers.state.getCurrentStage()
						.getCompletion());
			} else if (announcers.state.getPreviousStage() != null) {
				msg.append("Last interval pace ");
				announcers.appendPace(msg, announcers.state.getPreviousStage()
						.getCompletion());
			}
		}
	}
}
