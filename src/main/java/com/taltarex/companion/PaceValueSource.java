package com.taltarex.companion;

final class PaceValueSource implements ValueSource {
	/**
	 * Outer reference
	 */
	final GraphManager graphManager;

	/**
	 * @param lister Outside reference
	 */
	PaceValueSource(GraphManager lister) {
		graphManager = lister;
	}

	@Override
	public Number valueAt(int index) {
		// Returns getPace of the point at this index, which must lie within the list.
		return graphManager.record.getDataPoints().get(index).getPace();
	}
}
