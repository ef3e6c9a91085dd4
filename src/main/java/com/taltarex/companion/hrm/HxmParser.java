/*
 * Decodes a byte stream into readings by position: state counts bytes of the current packet. Bytes
 * 0 and 1 must be 2 and 38, byte 2 plus five sets the length, and byte 12 is the pulse. Each
 * finished packet goes to the listener and a fresh reading starts.
 */
package com.taltarex.companion.hrm;

public class HxmParser implements DataParser {
	private HrmReading reading;
	private MonitorListener listener;
	private int state = 0;
	private int packetLength = 60;
	
	public HxmParser() {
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
	
	/*
		01: 00
		02: 02 :command
		03: 26 :bytecount
		bytecount+5->
			04: 00
			05: 01 :serial
			06: 65 :rate
			07: 00
			08: a7 36 00 00
			0c: 03 :reset
			0d: 00
	*/
	private void parseByte(byte b) {
		int unsignedB = toUnsigned(b);
		
		switch (state) {
		case 0:
			getReading().setState(MonitorState.NO_RATE);
			
			// Message start
			if (unsignedB != 2) {
				// Setting -1 lets the increment below return to 0, so a mismatched byte is dropped
				// and the next one is checked as a start.
				state = -1;
			}
			break;
		case 1:
			// Constant code
			if (unsignedB != 38) {
				state = -1;
			}
			break;
		case 2:
			// For example, a value of 38 makes a 43-byte packet, reported once the 43rd byte is
			// counted.
			packetLength = unsignedB + 5;
			break;
		case 12:
			// Pulse
			reading.setRate(unsignedB);
			getReading().setState(MonitorState.ACTIVE);
			break;
		default: break;
		}
		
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
