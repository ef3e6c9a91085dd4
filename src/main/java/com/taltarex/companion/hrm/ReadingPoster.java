/*
 * Runnable that passes one reading to its owner's current listener when run; AbstractMonitor posts
 * it to a Handler.
 */
package com.taltarex.companion.hrm;

class ReadingPoster implements Runnable {
	final AbstractMonitor owner;
	final HrmReading reading;
	
	ReadingPoster(AbstractMonitor owner, HrmReading reading) {
		this.owner = owner;
		this.reading = reading;
	}

	@Override
	public void run() {
		owner.listener.onReading(reading);
	}
}
