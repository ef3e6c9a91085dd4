/*
 * Contract for decoders that are fed the first len bytes of an array and are given a listener.
 */
package com.taltarex.companion.hrm;

public interface DataParser {
	void setListener(MonitorListener l);
	void feed(byte[] bytes, int len);
}
