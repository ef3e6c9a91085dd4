package com.taltarex.companion;

import com.androidplot.xy.XYSeries;

import java.util.List;

/**
 * Adapter which stores minimum and maximum values to normalise graphs.
 * Also allows defining the values to be display against line options.
 */
public class GraphSeries implements XYSeries {

	/**
	 * Outer reference
	 */
	final GraphManager graphManager;
	private final String seriesTitle;
	private final ValueSource valueSource;

	private double minValue;
	private double maxValue;
	
	private final boolean inverted;
	
	/**
	 * @param graphManager Outside reference
	 * @param valueSource Accessor for corresponding data value
	 * @param title Plot title
	 * @param inverted Whether values should be inverted like pace. Necessary to calculate percentages correctly
	 */
	public GraphSeries(GraphManager graphManager, ValueSource valueSource, String title, boolean inverted) {
		this.graphManager = graphManager;
		// maxValue starts at 0, so it never ends below 0. An empty series leaves minValue at
		// Double.MAX_VALUE.
		this.minValue = Double.MAX_VALUE;
		this.valueSource = valueSource;
		this.seriesTitle = title;
		this.inverted = inverted;

		// Find the range of the transformed values.
		for (int i = 0; i < size(); i++) {
			double rawValue = valueSource.valueAt(i).doubleValue();
			minValue = Math.min(minValue, transform(rawValue));
			maxValue = Math.max(maxValue, transform(rawValue));
		}

		// Avoid a zero range if the values for this series are all the same
		if (maxValue == minValue)
			maxValue++;
	}

	/**
	 * Inverted series turn positive values into reciprocals, so a pace of 8 maps to 0.125 and
	 * faster paces plot higher. Zero and negative values pass through unchanged.
	 */
	private double transform(double rawValue) {
		return (rawValue > 0 && inverted) ? 1 / rawValue : rawValue;
	}

	@Override
	public Number getX(int index) {
		List<DataPoint> datapoints = graphManager.record.getDataPoints();
		// X is the time offset from the first point, so the list must not be empty.
		return datapoints.get(index).getTime() - datapoints.get(0).getTime();
	}

	@Override
	public String getTitle() {
		return seriesTitle;
	}

	@Override
	public int size() {
		return graphManager.record.getDataPoints().size();
	}
	
	/**
	 * Translate our absolute values to percent based where 100% is the maximum for this session.
	 */
	@Override
	public Number getY(int index) {
		return valueToPercent(valueSource.valueAt(index).doubleValue());
	}

	/**
	 * Inverse of valueToPercent. For positive values the reciprocal undoes itself, so an inverted
	 * series gets raw values back.
	 */
	final double percentToValue(double percent) {
		return transform((percent / 100d) * (maxValue - minValue) + minValue);
	}
	
	private double valueToPercent(double rawValue) {
		// For example, a range of 2 to 10 and a value of 6 gives 50.
		return (transform(rawValue) - minValue) / (maxValue - minValue) * 100d;
	}
}
