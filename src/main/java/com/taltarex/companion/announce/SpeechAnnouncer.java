package com.taltarex.companion.announce;

import android.media.AudioManager;
import android.os.Handler;
import android.speech.tts.TextToSpeech;

import com.taltarex.companion.RunService;
import com.taltarex.util.RemoteLogger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Speaks one SpeechItem at a time through TextToSpeech and orders the rest by priority.
 */
public class SpeechAnnouncer extends BaseAnnouncer2 implements Announcer {

	private final List<SpeechItem> queue = new LinkedList<SpeechItem>();
	private SpeechItem current;
	private TextToSpeech tts;
	TextToSpeech.OnUtteranceCompletedListener listener = new UtteranceListener(this);

	public SpeechAnnouncer(final AudioManager audioManager,
			final TextToSpeech tts, boolean canBoost,
			RunService service, boolean allowDuck) {

		super(audioManager, allowDuck, canBoost, service);

		// The engine is kept only if the completion listener registers. Otherwise tts stays null,
		// isActive() is false and every item is dropped.
		if (tts != null
				&& tts.setOnUtteranceCompletedListener(listener) == TextToSpeech.SUCCESS) {
			RemoteLogger.log("TTS", "Text-to-speech ucl reg successful.");
			this.tts = tts;
		} else {
			RemoteLogger.log("TTS", "Text-to-speech ucl reg failed.");
		}
	}

	/**
	 * Cleanup timeouts and UtteranceListener posts both run on this Handler, which is bound to the
	 * constructing thread's Looper.
	 */
	final Handler handler = new Handler();
	@Override
	public boolean isActive() {
        return tts != null;
    }

	@Override
	public void notify(String utterance, int priority, boolean permanent, boolean discardable, boolean cleanup) {
		RemoteLogger.log("TTS", "Announce: " + utterance);
		enqueue(new SpeechItem(utterance, priority, permanent, discardable, cleanup));
	}

	public synchronized void enqueue(final SpeechItem item) {
		// A null item, empty text or a missing engine queues nothing.
		if (tts == null || item == null || item.text.equals("")) {
			RemoteLogger.log("TTS", "Nothing to say");
			return;
		}

		if (current != null) {

			RemoteLogger.log("TTS", "Already speaking...");

			// A smaller priority pre-empts the current item. The interrupted item goes back to the
			// queue head only if its permanent flag is set; otherwise it is dropped.
			if (item.priority < current.priority) {
				RemoteLogger.log("TTS", "Interrupting...");
				if (current.permanent) {
					RemoteLogger.log("TTS", "permanently");
					queue.add(0, current);
				}
				speak(item);

			} else if (item.discardable) {
				RemoteLogger.log("TTS", "Discarded");
				return;
			} else {
				RemoteLogger.log("TTS", "Adding to queue");
				// An item goes ahead of the first queued item it outranks; otherwise it goes to
				// the back.
				for (final SpeechItem cur : queue) {
					if (item.priority < cur.priority) {
						final int position = queue.indexOf(cur);
						RemoteLogger.log("TTS", "Position " + position);
						queue.add(position, item);
						return;
					}
				}
				RemoteLogger.log("TTS", "At the end");
				queue.add(item);
			}
		} else if (requestFocus()) {
			RemoteLogger.log("TTS", "Saying it right now");
			speak(item);
		}

	}

	private synchronized void speak(final SpeechItem next) {
		current = next;
		duck();
		RemoteLogger.log("TTS", "Saying: " + next.text);

		HashMap<String, String> map = new HashMap<String, String>();
		// The text doubles as the utterance id that onUtteranceCompleted matches against current.
		map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, next.text);
		// QUEUE_FLUSH lets a pre-empting item cut off whatever the engine is playing.
		tts.speak(next.text, TextToSpeech.QUEUE_FLUSH, map);

		// treat the utterance as finished if no completion callback arrives
		handler.postDelayed(new SpeechCleanupRunnable(this, next), 30000);

	}

	@Override
	public void stop() {
		if (tts != null) {
			tts.shutdown();
		}
	}

	@Override
	public void play(int sound, boolean loop) {
		// Not implemented
	}

	/**
	 * Reached both from the engine callback and from the 30 s timeout. A call whose id does not
	 * match current does nothing.
	 */
	void onUtteranceCompleted(String utteranceId) {
		RemoteLogger.log("TTS", "onUtteranceCompleted");
		synchronized (this) {
			if (utteranceId != null && current != null) {
				if (utteranceId.equals(current.text)) {
					// A cleanup item ends the session: the volume is restored, focus is abandoned,
					// current is cleared and finish() runs. Queued items stay queued.
					if (current.cleanup) {
						RemoteLogger.log("TTS", "Posting cleanup job");
						RemoteLogger.log("TTS", "Finishing off");
						unduck();
						abandonFocus();
						current = null;
						finish();
					} else {
						// With an empty queue, the volume is restored, focus is released, current
						// is cleared, and onFinished runs once and is then cleared.
						if (queue.size() < 1) {
							unduck();
							RemoteLogger.log("TTS", "Nothing more to say");
							abandonFocus();
							current = null;
							if (onFinished != null) {
								onFinished.run();
								onFinished = null;

							}
						} else {
							RemoteLogger.log("TTS", "Saying next thing");
							speak(queue.remove(0));
						}
					}
				}
			}
		}
		RemoteLogger.log("TTS", "done onUtteranceCompleted");
	}

}
