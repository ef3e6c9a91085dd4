/*
 * Adds the pace from the tracker's plan progress, but only while announcing is on, on the
 * nextInterval call, and when the current stage is not done.
 */
package com.taltarex.companion.announce;

public class Announcers$SegmentPace extends BaseAnnouncer {
	public Announcers$SegmentPace(final Announcers announcers) {
		super(
				"Segment Pace",
				"Your pace since the last periodic announcement (or start of interval)");
		this.announcers = announcers;
	}

	final Announcers announcers;

	@Override
	public void appendStatus(final boolean nextInterval,
			final StringBuilder msg) {
		if (announcers.announcing && nextInterval
				&& !announcers.state.getCurrentStage().isStageDone()) {
			msg.append("Current pace ");
			announcers.appendPace(msg, announcers.state.getPlanProgress());
		}
	}
}
