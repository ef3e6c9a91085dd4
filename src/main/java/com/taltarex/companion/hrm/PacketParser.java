/*
 * Parses a byte buffer with a byte count, reporting to a listener.
 */
package com.taltarex.companion.hrm;

public interface PacketParser {

	public void setListener(MonitorListener heartRateListener);

	public void parse(byte[] buffer, int count);

}
