/*
 * Receives completion callbacks from the speech engine and posts the utterance id, wrapped in an
 * AnnounceRunnable, to the announcer's handler, so the work runs on that handler's thread.
 */
package com.taltarex.companion.announce;

import android.speech.tts.TextToSpeech;

class UtteranceListener implements TextToSpeech.OnUtteranceCompletedListener {

	final SpeechAnnouncer speaker;

	UtteranceListener(SpeechAnnouncer speaker) {
		this.speaker = speaker;
	}

	@Override
	public void onUtteranceCompleted(String utteranceId) {
		speaker.handler.post(new AnnounceRunnable(this, utteranceId));
	}
}
