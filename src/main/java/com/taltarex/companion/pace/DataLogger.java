/*
 * Collects per-stage pace samples with their times and DataPoints, then rewrites each point's pace
 * using a weighted moving average. add grows the three lists together and smooth reads them by the
 * same index, so they must stay equal in length. clear smooths before emptying them.
 */
package com.taltarex.companion.pace;

import com.taltarex.companion.DataPoint;
import com.taltarex.companion.PaceCalculator;
import com.taltarex.companion.StageCompletion;
import com.taltarex.util.NotEnoughPointsException;
import com.taltarex.util.OverDistanceException;
import com.taltarex.util.RemoteLogger;

import java.util.ArrayList;

public class DataLogger {
  /**
   * A symmetric nine-sample window centred on weight 60; near the ends only the in-range weights
   * are summed, so the average stays normalised.
   */
  private final double[] weights = {10, 20, 30, 40, 60, 40, 30, 20, 10};

  private final ArrayList<Double> paces = new ArrayList<Double>();
  private final ArrayList<Long> times = new ArrayList<Long>();
  private final ArrayList<DataPoint> points = new ArrayList<DataPoint>();

  public void clear() {
    smooth();

    paces.clear();
    times.clear();
    points.clear();
  }

  public void smooth() {
    Double[] vals = paces.toArray(new Double[paces.size()]);
    int halfWindow = (weights.length - 1)/2;

    // Weighted moving average over the neighbouring values.
    for (int i = 0; i < vals.length; ++i) {
      double val = 0;
      double totalFac = 0;
      for (int j = 0; j < weights.length; ++j) {
        int idx = i + j - halfWindow;
        if (idx >= 0 && idx < vals.length) {
          double factor = weights[j];
          totalFac += factor;
          val += factor * vals[idx];
        }
      }
      // Converts the average back into a distance over this point's time: distance 2.0 over 10000
      // ms is stored as 1.0, and on its own it smooths to 1.0 × 10000 / 5000 = 2.0.
      val *= times.get(i);
      val /= totalFac * 1000 * 5;

      float odoPace = (float) val;
      float pace = StageCompletion.calcPace(odoPace, times.get(i));
      DataPoint point = points.get(i);
      RemoteLogger.log("PACE", "Updating logged pace from " + point.getPace() +
          " to " + pace);
      point.setPace(pace);
    }
  }

  public void add(double distance, long elapsedTime, DataPoint stagePoint) {
    // The 5000 scale here is divided back out in smooth.
    paces.add(distance * 5000 / elapsedTime);
    times.add(elapsedTime);
    points.add(stagePoint);
  }

  public void add(PaceCalculator paceCalculator, DataPoint pacePoint)
    throws NotEnoughPointsException, OverDistanceException {
    long elapsedTime = paceCalculator.getElapsedTime();
    add(paceCalculator.getDistance(), elapsedTime, pacePoint);
  }
}
