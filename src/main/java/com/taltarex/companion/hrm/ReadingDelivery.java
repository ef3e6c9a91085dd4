/*
 * Runnable posted by BaseMonitor's handler that passes one reading to the owner's listener, which
 * it reads at run time.
 */
package com.taltarex.companion.hrm;

class ReadingDelivery implements Runnable {
	final BaseMonitor owner;
	final HeartRateReading reading;

	ReadingDelivery(BaseMonitor owner, HeartRateReading reading) {
		this.owner = owner;
		this.reading = reading;
	}

	@Override
	public void run() {
		this.owner.listener.onReading(reading);
	}
}
