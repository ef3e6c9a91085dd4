package com.taltarex.companion;

final class HeartRateValueSource implements ValueSource {
	/**
	 * Outer reference
	 */
	final GraphManager graphManager;

	/**
	 * @param graphManager Outside reference
	 */
	HeartRateValueSource(GraphManager graphManager) {
		this.graphManager = graphManager;
	}

	@Override
	public Number valueAt(int index) {
		// Returns getHeartRate of the point at this index, which must lie within the list.
		return graphManager.record.getDataPoints().get(index).getHeartRate();
	}
}
