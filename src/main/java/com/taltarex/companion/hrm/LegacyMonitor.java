/*
 * BaseHrmMonitor for an address whose getParser always returns the same StParser instance.
 */
package com.taltarex.companion.hrm;

public class LegacyMonitor extends BaseHrmMonitor {
	private final StParser parser = new StParser();

	public LegacyMonitor(String address) {
		super(address);
	}

	@Override
	public DataParser getParser() {
		return parser;
	}

}
