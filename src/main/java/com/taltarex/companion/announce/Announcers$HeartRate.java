/*
 * Adds the monitor's last heart rate in beats per minute; a reading of zero or less appends
 * nothing, and neither announcing nor nextInterval is checked.
 */
package com.taltarex.companion.announce;

public class Announcers$HeartRate extends BaseAnnouncer {

	public Announcers$HeartRate(final Announcers announcers) {
		super("Heart Rate", "Current spot heart rate");
		this.announcers = announcers;
	}

	final Announcers announcers;

	@Override
	public void appendStatus(final boolean nextInterval,
			final StringBuilder msg) {
		final int hr = announcers.monitor.getLastHeartRate();
		if (hr > 0) {
			msg.append("Heart rate ");
			msg.append(hr);
			msg.append(" beats per minute. ");
		}
	}
}
