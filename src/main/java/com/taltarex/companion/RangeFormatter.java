/*
 * Formats y-axis labels by mapping each axis value through percentToValue of each series present.
 * The label gives a whole heart rate, then " / " when both series exist, then a pace from
 * RunFormatter.
 */
package com.taltarex.companion;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

final class RangeFormatter extends Format {
	final GraphManager manager;

	RangeFormatter(GraphManager manager) {
		this.manager = manager;
	}

	@Override
	public StringBuffer format(Object object,
		StringBuffer buffer, FieldPosition field) {
		// Each series field is read only under its matching has check, the same check that decided
		// whether GraphManager created it.
		if (manager.record.hasHeartRate()) {		
			double value = manager.heartRateSeries.percentToValue(((Number) object).doubleValue());
			buffer.append(GraphManager.numberFormat.format(value));
			if (manager.record.hasPace()) {
				buffer.append(" / ");
			}				
		}
		if (manager.record.hasPace()) {
			double value = manager.paceSeries.percentToValue(((Number) object).doubleValue());
			buffer.append(manager.helper.formatPace(value));
		}
		return buffer;
	}
	
	@Override
	public Object parseObject(String string, ParsePosition position) {
		return null;
	}
}
