/*
 * Posted 30 seconds after an item starts speaking, it reports that item's text as completed; if
 * another text is current by then, nothing changes.
 */
package com.taltarex.companion.announce;

class SpeechCleanupRunnable implements Runnable {
	final SpeechAnnouncer announcer;
	final SpeechItem item;

	SpeechCleanupRunnable(SpeechAnnouncer announcer, SpeechItem item) {
		this.announcer = announcer;
		this.item = item;
	}

	@Override
	public void run()
	{
		announcer.onUtteranceCompleted(item.text);
	}
}
