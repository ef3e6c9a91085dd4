/*
 * Serves each recorded data point's pace as a graph value, looked up by index.
 */
package com.taltarex.companion;

final class BValueSource implements ValueSource
{
  final GraphManager manager;

  BValueSource(final GraphManager graphManager)
  {
    this.manager = graphManager;
  }

  @Override
  public Number valueAt(int index)
  {
    // Reads manager.record on every call rather than caching it.
    DataPoint point = this.manager.record.getDataPoints().get(index);
    return point.getPace();
  }
}
