package com.taltarex.companion.hrm;

/**
 * Connection state carried by each HrmReading; the pair screen shows a status text for each.
 */
public enum MonitorState {
	DISCONNECTED, NO_RATE, ACTIVE,
	// Monitors can use the reading to request a status message be displayed
	MESSAGE;
}
