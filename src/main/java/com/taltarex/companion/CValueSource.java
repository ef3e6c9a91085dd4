/*
 * Serves each recorded data point's heart rate by index, reading the manager's record on every
 * call like the pace source.
 */
package com.taltarex.companion;

final class CValueSource implements ValueSource {
    final GraphManager manager;

    CValueSource(final GraphManager graphManager) {
        this.manager = graphManager;
    }

    @Override
    public Number valueAt(int i) {
        DataPoint point = this.manager.record.getDataPoints().get(i);
        return point.getHeartRate();
    }
}
