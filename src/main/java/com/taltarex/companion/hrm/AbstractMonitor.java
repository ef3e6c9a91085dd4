/*
 * Shares one listener among monitors: postReading queues the reading on a Handler made with the
 * instance, while dispatchReading calls the listener immediately on the caller's thread.
 */
package com.taltarex.companion.hrm;

import android.os.Handler;

public abstract class AbstractMonitor implements HrmMonitor {
	MonitorListener listener;
	
	private final Handler handler = new Handler();
	
	@Override
	public void setListener(MonitorListener listener) {
		this.listener = listener;
	}
	
	
	protected void postReading(HrmReading reading) {
		if (listener != null) {
			handler.post(new ReadingPoster(this, reading));
		}
	}
	
	protected void dispatchReading(HrmReading reading) {
		listener.onReading(reading);
	}
	
}
