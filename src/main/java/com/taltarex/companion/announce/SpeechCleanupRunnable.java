package com.taltarex.companion.announce;

/**
 * Runs 30 s after speak(). It has no effect if the item's text no longer matches the current item.
 */
class SpeechCleanupRunnable implements Runnable {
	final SpeechAnnouncer tts;
	final SpeechItem item;

	SpeechCleanupRunnable(SpeechAnnouncer tts, SpeechItem item) {
		this.tts = tts;
		this.item = item;
	}

	@Override
	public void run()
	{
		tts.onUtteranceCompleted(item.text);
	}
}
