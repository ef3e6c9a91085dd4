/*
 * BaseHrmMonitor for an address whose getParser always returns the same PolarParser instance.
 */
package com.taltarex.companion.hrm;

public class SimpleMonitor extends BaseHrmMonitor {
	private final PolarParser parser = new PolarParser();

	
	public SimpleMonitor(String address) {
		super(address);
	}

	@Override
	public DataParser getParser() {
		return parser;
	}

}
