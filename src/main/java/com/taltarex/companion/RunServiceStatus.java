package com.taltarex.companion;

/**
 * List for tracking the running status of this run service
 */
public enum RunServiceStatus {
	/**
	 * Newly created, not yet initialised.
	 */
	NEW,

	/**
	 * Service initialised.
	 */
	INITIALISED,

	/**
	 * Waiting for GPS tracker to start up
	 */
	WAITING_GPS,

	/**
	 * Waiting for text to speech engine to start up
	 */
	WAITING_TTS,

	/**
	 * Ready to run.
	 */
	READY,

	/**
	 * Run has started and is in progress
	 */
	STARTED,

	/**
	 * Run has completed.
	 */
	COMPLETE,
	
	/**
	 * Run has been aborted.
	 */
	ABORTED,
	/**
	 * Run has closed.
	 */
	CLOSED
}
