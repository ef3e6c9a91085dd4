/*
 * Estimates calories from the distance and time of plan segments when there is no heart-rate data;
 * gender, age and heart-rate samples are ignored. setWeight must come first, because both the rate
 * formula and the final product use weightLb, which starts at zero. Each accepted segment adds to
 * the total, and to the run figure unless it is warm-up, then refreshes the CalorieData.
 */
package com.taltarex.companion.calories;

import com.taltarex.companion.CalorieData;
import com.taltarex.companion.Gender;
import com.taltarex.companion.PlanStageType;
import com.taltarex.util.RemoteLogger;

public class NoHeartRateSource implements CalorieTracker
{
    private double rateFactor = 0.0;
    private double weightLb = 0.0;

    private double runCalories = 0.0;
    private double totalCalories = 0.0;
    private final CalorieData calorieData = new CalorieData();

    public NoHeartRateSource() { }

    @Override
    public void setGender(Gender gender) { }

    @Override
    public void setWeight(double weightKg)
    {
        weightLb = weightKg * 2.2046f;
        // Example: 70 kg gives a weightLb of about 154.32 and a rateFactor of about 5.19e-5.
        rateFactor = Math.pow(weightLb / 154d, 0.425) * 0.00801 / weightLb;
    }

    @Override
    public void setAge(long age) { }

    @Override
    public void addHeartRateSample(boolean warmUp, int current, long duration) { }

    @Override
    public void addSegment(boolean isWarmUp, PlanStageType segType, double distanceKm, long duration)
    {
        // Segments with zero distance add nothing and are not logged.
        if (distanceKm == 0.0d)
            return;

        RemoteLogger.log("CALS", "Warm: " + isWarmUp + " d: " + distanceKm + " t: " + duration);

        double vel = (distanceKm * 1000d * 60d * 60d / (1607d * duration)); // velocity in mph;
        double rate = (0.0395d + 0.00327 * vel + Math.pow(0.000455d * vel, 2.0d) + Math.pow(rateFactor * vel, 3.0d));
        double cals = (duration / 60000d) * rate * weightLb;

        RemoteLogger.log("CALS", "V: " + vel + " Rate: " + rate + " cals: " + cals);
        // Segments estimated at over 100 calories are dropped entirely rather than capped.
        if (cals > 100)
            return;
        // Segment types that are not active count at 70%, so an estimate of 20 calories adds 14.
        double segmentCals = segType.isActive() ? cals : cals * 0.7d;
        totalCalories += segmentCals;
        if (! isWarmUp)
            runCalories += segmentCals;

        RemoteLogger.log("CALS", "Total: " + totalCalories + " runcals : " +  runCalories);
        calorieData.setRunCals(getRunCalories());
        calorieData.setTotalCals(getTotalCalories());
    }

    public int getTotalCalories()
    {
        return (int)totalCalories;
    }

    @Override
    public CalorieData getCalorieData()
    {
        return calorieData ;
    }

    @Override
    public int getRunCalories()
    {
        return (int)runCalories;
    }

}
