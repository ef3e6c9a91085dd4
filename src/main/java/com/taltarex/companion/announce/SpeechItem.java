/*
 * Holds one utterance; its text also serves as the utterance id, and a smaller priority number
 * pre-empts the item being spoken.
 */
package com.taltarex.companion.announce;

public class SpeechItem {
	public SpeechItem(String text, int priority, boolean permanent, boolean discardable, boolean cleanup) {
		this.text = text;
		this.priority = priority;
		this.permanent = permanent;
		this.discardable = discardable;
		this.cleanup = cleanup;
	}
	String text;
	int priority;
	boolean permanent;
	boolean discardable;
	boolean cleanup;
}
