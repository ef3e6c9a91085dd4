/*
 * Timer tick that redraws only the elapsed and remaining times, then queues the next tick 200 ms
 * later.
 */
package com.taltarex.companion;

class DisplayTickRunnable implements Runnable {
    final RunDisplayUpdater display;

    DisplayTickRunnable(RunDisplayUpdater display) {
        this.display = display;
    }

    @Override
    public void run() {
        display.refreshTimes();

        // Schedule again, if still updating.
        if (display.updating) {
            display.scheduleTick();
        }
    }
}
