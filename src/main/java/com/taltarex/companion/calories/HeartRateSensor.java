/*
 * Estimates calories from heart-rate samples with a linear formula whose coefficients depend on
 * gender, and ignores segment data. setGender must be called before any samples arrive, because
 * until then every coefficient is zero and each sample adds nothing. Each sample updates the
 * running totals and the shared CalorieData.
 */
package com.taltarex.companion.calories;

import com.taltarex.companion.CalorieData;
import com.taltarex.companion.Gender;
import com.taltarex.companion.PlanStageType;

public class HeartRateSensor implements CalorieTracker
{
    private double intercept;
    private double heartRateCoef;
    private double weightCoef;
    private double ageCoef;

    private double weight = 0;
    private long age = 0;

    private double runCalories = 0.0;
    private double totalCalories = 0.0;
    private final CalorieData calorieData = new CalorieData();

    private final double energyConstant = 4.184 * 60d;


    public HeartRateSensor()
    {
    }

    @Override
    public void setGender(Gender gender)
    {
        boolean isMale = gender.equals(Gender.MALE);

        intercept = isMale ? -55.0969 : -20.4022;
        heartRateCoef = isMale ? 0.6309 : 0.4472;
        weightCoef = isMale ? 0.1988 : -0.1263;
        ageCoef = isMale ? 0.2017 : 0.074;
    }

    @Override
    public void setWeight(double weightKg)
    {
        weight = weightKg;
    }

    @Override
    public void setAge(long ageYears)
    {
        age = ageYears;
    }
    
    @Override
	public void addSegment(boolean warmUp, PlanStageType segType, double distanceKm, long duration) { }

    @Override
    public void addHeartRateSample(boolean warmUp, int current, long duration)
    {
        // Example for MALE, 150 bpm, 80 kg, 30 years: base is about 61.49. Divided by 251.04 and
        // multiplied by 60 s (a duration of 60000 ms), that gives about 14.7 calories. A negative
        // base is clamped to 0.
        double base = intercept + heartRateCoef * current + weightCoef * weight + ageCoef * age;
        double cals =  Math.max(0.0, (base / energyConstant) * (duration / 1000d));
        // Warm-up samples count toward the total but not toward the run figure.
        totalCalories += cals;
        if (! warmUp)
            runCalories += cals;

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
        return calorieData;
    }

    @Override
    public int getRunCalories()
    {
        return (int)runCalories;
    }

}
