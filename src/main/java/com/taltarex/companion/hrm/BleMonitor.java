/*
 * BaseHrmMonitor for an address whose getParser always returns the same HxmParser instance.
 */
package com.taltarex.companion.hrm;

public class BleMonitor extends BaseHrmMonitor {
	private final HxmParser parser = new HxmParser();

	public BleMonitor(String address) {
		super(address);
	}

	@Override
	public DataParser getParser() {
		return parser;
	}

}
