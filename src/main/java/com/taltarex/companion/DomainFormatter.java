/*
 * Formats x-axis values for the run graph: each value is taken as a millisecond count and turned
 * into text by the graph manager's RunFormatter through formatSignedMillis.
 */
package com.taltarex.companion;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

final class DomainFormatter extends Format {
	final GraphManager manager;

	DomainFormatter(GraphManager manager) {
		this.manager = manager;
	}

	@Override
	public StringBuffer format(Object object,
		StringBuffer buffer, FieldPosition field) {
		long milliSeconds = ((Number) object).longValue();
		buffer.append(manager.helper.formatSignedMillis(milliSeconds));
		return buffer;
	}
	
	@Override
	public Object parseObject(String string, ParsePosition position) {
		return null;
	}
}
