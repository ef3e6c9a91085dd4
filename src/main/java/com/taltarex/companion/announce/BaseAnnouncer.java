/*
 * Supplies the defaults the status announcers share: a stored title and summary, an enabled flag,
 * a name taken from the runtime class's simple name, no setup action and a hidden settings button.
 * Its appendStatus appends buildText, which returns an empty string, so a subclass adds words by
 * overriding one or the other.
 */
package com.taltarex.companion.announce;

import android.content.Context;

public abstract class BaseAnnouncer implements Configurable {
	private final String description;
	private final String title;
	private boolean enabled;

	public BaseAnnouncer(String title, String description) {
		this.title = title;
		this.description = description;
	}

	@Override
	public void init(final Context context) {
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getSummary() {
		return description;
	}

	@Override
	public void appendStatus(boolean nextInterval, StringBuilder msg) {
		msg.append(buildText(nextInterval));
	}

	@Override
	public boolean isAvailable() {
		return false;
	}

    @Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/*
	 * Generate a voice phrase
	 * @param nextInterval true for the current interval, false for the one just finished
	 */
	public String buildText(boolean nextInterval) {
		return "";
	}
}
