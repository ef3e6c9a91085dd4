/*
 * Reports an utterance's text as completed; onUtteranceCompleted ignores it unless the current
 * utterance has that same text.
 */
package com.taltarex.companion.announce;

class TimeoutRunnable implements Runnable {
	final TextToSpeechAnnouncer owner;
	final Utterance utterance;

	TimeoutRunnable(TextToSpeechAnnouncer owner, Utterance utterance) {
		this.owner = owner;
		this.utterance = utterance;
	}

	@Override
	public void run() {
		// After 30 seconds, force playing the next item.
		owner.onUtteranceCompleted(utterance.text);
	}
}
