/*
 * Adds the distance covered in an interval while announcing is on. With nextInterval true it
 * reports the current stage, otherwise the previous one, and in each case only when that stage is
 * not marked done. A null previous stage is checked before use, so in that case nothing is
 * appended.
 */
package com.taltarex.companion.announce;

public class Announcers$IntervalDistance extends BaseAnnouncer {
	public Announcers$IntervalDistance(final Announcers announcers) {
		super("Interval Distance", "Your distance for the current or just finished interval");
		this.announcers = announcers;
	}

	final Announcers announcers;

	@Override
	public void appendStatus(final boolean nextInterval,
			final StringBuilder msg) {
		if (announcers.announcing) {
			if (nextInterval
					&& !announcers.state.getCurrentStage().isStageDone()) {
				msg.append("Interval distance ");
				announcers
						.appendStageDistance(
								msg,
								announcers.state.getCurrentStage()
										.getCompletion());
				msg.append(". ");
			} else if (!nextInterval
					&& announcers.state.getPreviousStage() != null
					&& !announcers.state.getPreviousStage().isStageDone()) {
				msg.append("Last interval distance ");
				announcers
						.appendStageDistance(
								msg,
								announcers.state.getPreviousStage()
										.getCompletion());
				msg.append(". ");
			}
		}
	}
}
