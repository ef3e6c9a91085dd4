/*
 * Contract for calorie estimators: set the profile values first, then feed in samples or segments,
 * and read the totals back as whole calories or as a CalorieData object.
 */
package com.taltarex.companion.calories;

import com.taltarex.companion.CalorieData;
import com.taltarex.companion.Gender;
import com.taltarex.companion.PlanStageType;

public interface CalorieTracker {

	public void setWeight(double weightKg);

	public void setAge(long ageYears);

	public void setGender(Gender gender);

	public void addHeartRateSample(boolean warmUp, int average, long duration);

	public void addSegment(boolean warmUp, PlanStageType segType, double distanceKm, long duration);

	public int getRunCalories();

	public CalorieData getCalorieData();
	
}
