/*
 * Confirms a skip from the run dialog. It records the run's ID and a "skipped" event with the
 * analytics tracker and sends them. Then it calls startStage on the run service.
 */
package com.taltarex.companion;

import android.content.DialogInterface;

class SkipRunListener implements DialogInterface.OnClickListener {
    final RunScreenButtonListener owner;

    SkipRunListener(RunScreenButtonListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.screen.analyticsTracker.setCustomVar(2, "RunID", owner.screen.runPlan.getRunId(), 2);
        owner.screen.analyticsTracker.trackEvent("Run", "skipped", owner.screen.runPlan.getRunId(), 1);
        owner.screen.analyticsTracker.dispatch();
        owner.screen.runService.startStage();
    }
}
