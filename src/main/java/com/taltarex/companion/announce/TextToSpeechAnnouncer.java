package com.taltarex.companion.announce;

import android.media.AudioManager;
import android.os.Handler;
import android.speech.tts.TextToSpeech;

import com.taltarex.companion.RunService;
import com.taltarex.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TextToSpeechAnnouncer extends AudioAnnouncerBase implements Announcer {

	/**
	 * Stays null when no engine is passed in or listener registration fails; every utterance is
	 * then dropped.
	 */
	private TextToSpeech tts;

	/**
	 * The queue of utterances to be spoken.
	 */
	private final List<Utterance> queue = new LinkedList<Utterance>();

	/**
	 * The currently spoken item.
	 */
	private Utterance current;

	/**
	 * Listener for TTS utterance completion
	 */
	TextToSpeech.OnUtteranceCompletedListener listener = new UtteranceListener(this);

	/**
	 * Created without a Looper argument, so it is bound to the constructing thread's Looper.
	 * Completions and timeouts both run there.
	 */
	final Handler handler = new Handler();

	public TextToSpeechAnnouncer(AudioManager audioManager, TextToSpeech tts,
			boolean keepScreenOn, RunService service, boolean allowControlMedia) {
		super(audioManager, allowControlMedia, keepScreenOn, service);
		if (tts != null && tts.setOnUtteranceCompletedListener(listener) == TextToSpeech.SUCCESS) {
			Logger.log("TTS", "Text-to-speech ucl reg successful.");
			this.tts = tts;
		} else {
			Logger.log("TTS", "Text-to-speech ucl reg failed.");
		}
	}

	@Override
	public boolean isAvailable() {
		return tts != null;
	}

	/**
	 * Speak the given text string immediately, enqueuing it if necessary.
	 * 
	 * @param textToSpeak
	 *            Text to speak
	 * @param priority
	 *            The priority of the item. Low priority items are discarded in
	 *            various circumstances
	 * @param permanent
	 *            If this item is to be inturrupted by a higher priority item,
	 *            set this to true to re-enqueue the interrupted item.
	 * @param discardable
	 *            If true, will discard the item if the TTS engine is speaking
	 *            an item of the same or higher priority
	 */
	@Override
	public void speak(String textToSpeak, int priority, boolean permanent, boolean discardable,
			boolean cleanup) {
		Logger.log("TTS", "Announce: " + textToSpeak);
		enqueue(new Utterance(textToSpeak, priority, permanent, discardable, cleanup));
	}

	/**
	 * Speaks the given item now, queues it by priority or discards it,
	 * depending on what is currently being spoken.
	 */
	public synchronized void enqueue(Utterance utterance) {
		if ((tts == null) || (utterance == null) || utterance.text.equals("")) {
			Logger.log("TTS", "Nothing to say");
			return;
		}

		if (current != null) {
			Logger.log("TTS", "Already speaking...");
			// A smaller priority number is more urgent and preempts the item being spoken.
			if (utterance.priority < current.priority) {
				Logger.log("TTS", "Interrupting...");
				// Preempt currently spoken message
				if (current.permanent) {
					Logger.log("TTS", "permanently");
					// schedule this message to be spoken later
					queue.add(0, current);
				}
				// speakNow uses QUEUE_FLUSH, which cuts off whatever the engine is saying.
				speakNow(utterance);
			} else {
				// For an equally or less urgent item, a discardable one is dropped.
				if (!utterance.discardable) {
					Logger.log("TTS", "Adding to queue");
					Iterator<Utterance> qit = queue.iterator();
					for (int pos = 0; qit.hasNext(); pos++) {
						Utterance existing = qit.next();
						// The item is inserted before the first less urgent one, so equal
						// priorities keep arrival order: a new 2 goes into [1,2,2,5] at position
						// 3.
						if (utterance.priority >= existing.priority) {
							continue;
						}
						Logger.log("TTS", "Position " + pos);
						queue.add(pos, utterance);
						return;
					}
					Logger.log("TTS", "At the end");
					queue.add(utterance);
					return;
				} else {
					Logger.log("TTS", "Discarded");
				}
			}
		} else {
			// When nothing is speaking and audio focus is refused, the item is dropped rather than
			// queued.
			if (requestAudioFocus()) {
				Logger.log("TTS", "Saying it right now");
				speakNow(utterance);
			}
		}
	}

	/**
	 * Makes the TTS engine speak the content of the given item.
	 */
	private synchronized void speakNow(Utterance utterance) {
		current = utterance;

		cancelTimeout();
		Logger.log("TTS", "Saying: " + utterance.text);
		HashMap<String, String> params = new HashMap<String, String>();
		// The text is the utterance id, and onUtteranceCompleted matches completions against
		// current.text.
		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utterance.text);
		tts.speak(utterance.text, TextToSpeech.QUEUE_FLUSH, params);

		// If no completion arrives within 30 s, the timeout completes this item anyway.
		handler.postDelayed(new TimeoutRunnable(this, utterance), 30000);
	}

	@Override
	public void shutdown() {
		if (tts != null) {
			tts.shutdown();
		}
	}

	/**
	 * Reached from both the engine callback and the timeout through handler. An id that no longer
	 * matches current.text is ignored.
	 */
	void onUtteranceCompleted(String uid) {
		Logger.log("TTS", "onUtteranceCompleted");
		synchronized (this) {
			// Speaking has completed
			if ((uid != null) && (current != null) && uid.equals(current.text)) {
				// A cleanup item releases focus and calls finishCleanup without clearing current
				// or speaking what is queued.
				if (current.cleanup) {
					Logger.log("TTS", "Posting cleanup job");
					Logger.log("TTS", "Finishing off");

					releaseAudioFocus();
					finishCleanup();
					return;
				}
				if (queue.size() < 1) {
					notifyQueueEmpty();
					Logger.log("TTS", "Nothing more to say");
					releaseAudioFocus();
					current = null;
					if (queueEmptyCallback != null) {
						// The callback runs once and is then cleared.
						queueEmptyCallback.run();
						queueEmptyCallback = null;
					}
				} else {
					Logger.log("TTS", "Saying next thing");
					// The queue head is always the most urgent waiting item.
					speakNow(queue.remove(0));
				}
			}
		}
		Logger.log("TTS", "done onUtteranceCompleted");
	}

	@Override
	public void onFocusChanged(int focusChange, boolean willPause) {
	}

}
