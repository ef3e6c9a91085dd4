/*
 * Reports an utterance id as finished by calling onUtteranceCompleted on the listener's speaker
 * when run.
 */
package com.taltarex.companion.announce;

class CompletionRunnable implements Runnable {
	final UtteranceListener owner;
	final String utteranceId;

	CompletionRunnable(UtteranceListener owner, String utteranceId) {
		this.owner = owner;
		this.utteranceId = utteranceId;
	}

	@Override
	public void run() {
		owner.speaker.onUtteranceCompleted(utteranceId);
	}
}
