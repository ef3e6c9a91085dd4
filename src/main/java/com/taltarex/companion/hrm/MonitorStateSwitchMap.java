/*
 * Maps MonitorState ordinals to case numbers: ACTIVE 1, DISCONNECTED 2, NO_RATE 3 and MESSAGE 4,
 * with 0 for any other constant. Each slot is set in its own try, so a NoSuchFieldError for a
 * missing constant leaves only that slot at 0.
 */
package com.taltarex.companion.hrm;

class MonitorStateSwitchMap {
    static final int[] stateValues;

    static {
        stateValues = new int[MonitorState.values().length];
        try {
            stateValues[MonitorState.ACTIVE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            stateValues[MonitorState.DISCONNECTED.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            stateValues[MonitorState.NO_RATE.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            stateValues[MonitorState.MESSAGE.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
