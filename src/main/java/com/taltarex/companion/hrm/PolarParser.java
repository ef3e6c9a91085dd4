package com.taltarex.companion.hrm;

public class PolarParser implements DataParser {
	private HrmReading reading;
	private MonitorListener listener;
	private int state = 0;
	private int checksum = 0xFF;
	
	public PolarParser() {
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
	
	/**
	 * Parses one byte of a 16 byte packet.
	 * <br>
	 * A packet starts with 0xfa, followed by a byte and its complement;
	 * the pulse is byte 5.
	 */
	private void parseByte(byte b) {
		int unsignedB = toUnsigned(b);
		
		// state counts bytes within the packet; -1 after a bad byte becomes 0 below, so the next
		// byte is tried as a new start.
		switch (state) {
		case 0:
			// Message start
			if (unsignedB != 250) {
				state = -1;
			}
			break;
		case 1:
			// Kept only for the complement check on the next byte.
			checksum = unsignedB;
			break;
		case 2:
			// Must be the complement of the previous byte
			if (unsignedB != (255 - checksum)) {
				state = -1;
			}
			break;
		case 5:
			// Pulse
			if (unsignedB < 1) {
				getReading().setState(MonitorState.NO_RATE);
			} else {
				getReading().setRate(unsignedB);
				getReading().setState(MonitorState.ACTIVE);
			}
			break;
		default: break;
		}
		
		// One reading goes to the listener every 16 bytes, so the listener must be set before
		// feeding.
		if (++state >= 16) {
			state = 0;
			
			listener.onReading(getReading());
			// Each packet gets a new reading object.
			reading = null;
		}
	}

	private int toUnsigned(byte b) {
		return b & 0xFF;
	}
}
