/*
 * Clock that reports wall-clock milliseconds, which jump if the system time changes.
 */
package com.taltarex.companion;

public class SystemClockTimeSource implements Clock {
    @Override
    public long elapsedMillis() {
        return System.currentTimeMillis();
    }
}
