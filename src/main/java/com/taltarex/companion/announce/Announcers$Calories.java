/*
 * Adds the total calories from the tracker, skipping totals of zero or less; it checks neither
 * announcing nor nextInterval.
 */
package com.taltarex.companion.announce;

public class Announcers$Calories extends BaseAnnouncer {
	public Announcers$Calories(final Announcers announcers) {
		super("Calories Burned", "The calories burned during the main workout");
		this.announcers = announcers;
	}

	final Announcers announcers;

	@Override
	public void appendStatus(final boolean nextInterval,
			final StringBuilder msg) {
		final int cals = announcers.state.getCalories().getTotalCals();
		if (cals > 0) {
			msg.append(cals);
			msg.append(" calories. ");
		}
	}
}
