/*
 * Posted after a registration error; holds the receiver and does nothing.
 */
package com.taltarex.companion.sync;

class NoOpRunnable implements Runnable {
	final C2DMReceiver receiver;

	NoOpRunnable(C2DMReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void run() {
		// Intentionally does nothing
	}
}
