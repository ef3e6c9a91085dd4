/*
 * Base for heart-rate sources that keeps one listener and passes each reading to it through a
 * Handler, so the listener runs on the thread that built the monitor.
 */
package com.taltarex.companion.hrm;

import android.os.Handler;

public abstract class BaseMonitor implements HeartRateSource {
	
	// Handler for message pump
	private final Handler handler = new Handler();

	HeartRateListener listener;

	@Override
	public void setListener(HeartRateListener listener) {
		this.listener = listener;
	}

	/**
	 * Readings are dropped while no listener is set.
	 */
	protected void postReading(HeartRateReading reading) {
		if (listener != null) {
			handler.post(new ReadingDelivery(this, reading));
		}
	}
	
	protected void deliver(HeartRateReading reading) {
		listener.onReading(reading);
	}
}
