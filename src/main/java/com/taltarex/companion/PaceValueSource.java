package com.taltarex.companion;

final class PaceValueSource implements ValueSource {
	/**
	 * Outer reference
	 */
	final GraphManager graphManager;

	/**
	 * @param graphManager Outside reference
	 */
	PaceValueSource(GraphManager graphManager) {
		this.graphManager = graphManager;
	}

	@Override
	public Number valueAt(int index) {
		// Returns getPace of the point at this index, which must lie within the list.
		return graphManager.record.getDataPoints().get(index).getPace();
	}
}
