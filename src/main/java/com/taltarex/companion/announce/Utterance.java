/*
 * One speech item whose text doubles as the utterance id; a lower priority value interrupts a
 * higher one.
 */
package com.taltarex.companion.announce;

public class Utterance {

	String text;
	boolean permanent;
	boolean discardable;
	int priority;
	boolean cleanup;

	public Utterance(String text, int priority, boolean permanent, boolean discardable,
			boolean cleanup) {
		super();
		this.text = text;
		this.priority = priority;
		this.permanent = permanent;
		this.discardable = discardable;
		this.cleanup = cleanup;
	}

}
