/*
 * Bluetooth monitor for the given address that decodes its data with a PolarParser it owns.
 */
package com.taltarex.companion.hrm;

public class PolarMonitor extends BluetoothMonitorBase {

	public PolarMonitor(String blueTooth) {
		super(blueTooth);
	}

	// Parser for polar data
	private final PolarParser parser = new PolarParser();

	@Override
	public DataParser getParser() {
		return parser;
	}
}
