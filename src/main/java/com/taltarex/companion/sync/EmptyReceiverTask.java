/*
 * A Runnable that keeps a receiver reference but does nothing when it runs.
 */
package com.taltarex.companion.sync;

class EmptyReceiverTask implements Runnable {
	final C2DMReceiver receiver;
	EmptyReceiverTask(C2DMReceiver receiver) {
		this.receiver = receiver;
	}
	
	public void run() {}
}
