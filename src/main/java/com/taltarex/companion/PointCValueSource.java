package com.taltarex.companion;

final class PointCValueSource implements ValueSource {
	/**
	 * Outer reference
	 */
	final GraphManager graphManager;

	/**
	 * @param lister Outside reference
	 */
	PointCValueSource(GraphManager lister) {
		graphManager = lister;
	}

	@Override
	public Number valueAt(int index) {
		// Returns getHeartRate of the point at this index, which must lie within the list.
		return graphManager.record.getDataPoints().get(index).getHeartRate();
	}
}
