/*
 * Decodes a byte stream into readings by position in a packet. Byte 0 must be 254, byte 1 is the
 * length and byte 2 its complement, byte 5 the pulse and byte 6 a count. Each finished packet goes
 * to the listener and a fresh reading starts.
 */
package com.taltarex.companion.hrm;

public class StParser implements DataParser {
	private HrmReading reading;
	private MonitorListener listener;
	private int state = 0;
	private int packetLength = 0xFF;
	
	public StParser() {
	}

	@Override
	public void setListener(MonitorListener l) {
		listener = l;
	}
	
	private HrmReading getReading() {
		if (reading == null) {
			reading = new HrmReading();
		}
		
		return reading;
	}

	@Override
	public void feed(byte[] bytes, int len) {
		for(int i = 0; i < len; i++) {
			parseByte(bytes[i]);
		}
	}
	
	private void parseByte(byte b) {
		int unsignedB = toUnsigned(b);
		
		switch (state) {
		case 0:
			// Message start
			if (unsignedB != 254) {
				state = -1;
			}
			break;
		case 1:
			// Packet length
			packetLength = unsignedB;
			break;
		case 2:
			// Must be the complement of the length
			if (unsignedB != (255 - packetLength)) {
				state = -1;
			}
			break;
		case 5:
			if (unsignedB < 1) {
				getReading().setState(MonitorState.NO_RATE);
			} else {
				getReading().setRate(unsignedB);
				getReading().setState(MonitorState.ACTIVE);
			}
			break;
		case 6:
			getReading().setCount(unsignedB);
			break;
		default: break;
		}
		
		// The length counts from the start byte: a length of 10 with complement 245 ends the
		// packet after its tenth byte and resets state to 0.
		if (++state >= packetLength) {
			state = 0;
			
			listener.onReading(getReading());
			reading = null;
		}
	}

	private int toUnsigned(byte b) {
		return b & 0xFF;
	}
}
