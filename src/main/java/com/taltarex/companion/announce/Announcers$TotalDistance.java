/*
 * Adds the distance of the run's active progress while announcing is on and the current stage is
 * not done; nextInterval has no effect.
 */
package com.taltarex.companion.announce;

public class Announcers$TotalDistance extends BaseAnnouncer {
	public Announcers$TotalDistance(final Announcers announcers) {
		super("Total Distance", "Your distance since the start of the run (excludes warmup)");
		this.announcers = announcers;
	}

	final Announcers announcers;

	@Override
	public void appendStatus(final boolean nextInterval,
			final StringBuilder msg) {
		if (announcers.announcing
				&& !announcers.state.getCurrentStage().isStageDone()) {
			msg.append("Total distance ");
			announcers.appendStageDistance(msg,
					announcers.state.getActiveProgress());
			msg.append(". ");
		}
	}
}
