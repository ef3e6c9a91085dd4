/*
 * Bluetooth monitor that decodes its incoming data with its own HxmParser.
 */
package com.taltarex.companion.hrm;

public class HxmMonitor extends BluetoothMonitorBase {

	public HxmMonitor(String blueTooth) {
		super(blueTooth);
	}

	private final HxmParser parser = new HxmParser();
	
	@Override
	public DataParser getParser() {
		return parser;
	}

}
