/*
 * Adds the current stage's screen name and, when its code holds digits, the first run of those
 * digits, but only on the call with nextInterval false.
 */
package com.taltarex.companion.announce;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Announcers$IntervalName extends BaseAnnouncer {

	public Announcers$IntervalName(final Announcers announcers) {
		super("Current interval", "The indicator of the current interval (e.g. 3R)");
		this.announcers = announcers;
	}

	final Announcers announcers;

	@Override
	public void appendStatus(final boolean nextInterval,
			final StringBuilder msg) {
		if (!nextInterval) {
			msg.append("Interval, ");
			msg.append(announcers.state.getCurrentStage().getStageType().getScreenName());
			final String code = announcers.state.getCurrentStage().getCode();
	        // Only the first digit run is used: the code "3R" adds " 3", and a code with no digits
	        // adds nothing after the name.
	        final Matcher matcher = Pattern.compile("[0-9]+").matcher(code);
	        if (matcher.find()) {
				msg.append(" ");
				msg.append(matcher.group());
			}
			msg.append(". ");
		}
	}

}
