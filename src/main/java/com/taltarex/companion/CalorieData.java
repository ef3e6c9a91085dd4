/*
 * Mutable holder for a total calorie count, a run calorie count and a reliability flag; both
 * counts start at zero and reliable starts true.
 */
package com.taltarex.companion;

public class CalorieData {

    private int totalCals;
    private int runCals;
    private boolean reliable = true;

    public int getTotalCals() {
        return totalCals;
    }

    public int getRunCals() {
        return runCals;
    }

    public void setTotalCals(int totalCals) {
        this.totalCals = totalCals;
    }

    public void setRunCals(int runCals) {
        this.runCals = runCals;
    }

    public boolean isReliable() {
        return reliable;
    }

    public void setReliable(boolean reliable) {
        this.reliable = reliable;
    }
}
