/*
 * Adds the distance left in the current stage, but only when announcing is on and the stage is
 * distance based; nextInterval is ignored.
 */
package com.taltarex.companion.announce;

import com.taltarex.companion.PlanStage;
import com.taltarex.companion.PlanStageMode;

public class Announcers$IntervalDistanceRemaining extends BaseAnnouncer {
	public Announcers$IntervalDistanceRemaining(final Announcers announcers) {
		super(
				"Interval Distance Remaining",
				"Distance remaining this interval (only for distance based intervals)");
		this.announcers = announcers;
	}

	final Announcers announcers;

	@Override
	public void appendStatus(final boolean nextInterval,
			final StringBuilder msg) {
		if (announcers.announcing) {
			final PlanStage curStage = announcers.state.getCurrentStage();
			if (curStage.getStageMode() == PlanStageMode.DISTANCE) {
				final float d = curStage.getCompletion().getAccumDistance();
				// appendDistance reads this as metres: a 1000 m stage at 640 m leaves 360, which
				// is spoken as "0.36 kilometres" or "0.22 miles".
				final float rem = curStage.getDistance() - d;

				announcers.appendDistance(msg, rem);

				msg.append(" remaining. ");
			}

		}
	}
}
