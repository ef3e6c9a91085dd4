package com.taltarex.companion.announce;

/**
 * A lower priority number wins: enqueue lets a smaller value interrupt the item being spoken.
 */
public class SpeechItem {
	public SpeechItem(String text, int priority, boolean interrupts, boolean discardable, boolean cleanup) {
		this.text = text;
		this.priority = priority;
		this.interrupts = interrupts;
		this.discardable = discardable;
		this.cleanup = cleanup;
	}
	String text;
	int priority;
	boolean interrupts;
	boolean discardable;
	boolean cleanup;
}
