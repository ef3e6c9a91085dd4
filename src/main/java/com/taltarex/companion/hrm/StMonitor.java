package com.taltarex.companion.hrm;

public class StMonitor extends BluetoothMonitorBase {

	public StMonitor(String blueTooth) {
		// Bluetooth monitor that decodes its incoming data with its own StParser.
		super(blueTooth);
	}
	
	private final StParser parser = new StParser();

	@Override
	public DataParser getParser() {
		return parser;
	}
}
