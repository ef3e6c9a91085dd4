/*
 * Copies the text cached in a RunDisplayUpdater onto its views and then refreshes the time fields.
 * It is posted to the updater's handler, so the views are touched on that handler's thread.
 */
package com.taltarex.companion;

class DisplayRefreshRunnable implements Runnable {
    final RunDisplayUpdater display;

    DisplayRefreshRunnable(RunDisplayUpdater display) {
        this.display = display;
    }

    @Override
    public void run() {
        // Update display.
        display.averagePaceView.setText(display.averagePaceText);
        // While distanceHighlighted is set, altDistanceText replaces distanceText in the distance
        // view.
        display.distanceView.setText(display.distanceHighlighted ? display.altDistanceText : display.distanceText);
        display.secondaryPaceView.setText(display.secondaryPaceText);
        display.currentPaceView.setText(display.currentPaceText);
        display.extraView.setText(display.extraText);
        display.cadenceView.setText(display.cadenceText);
        display.refreshTimes();
    }
}
