/*
 * Confirms an abort from the run dialog. It records the run's ID and an "aborted" event with the
 * analytics tracker and sends them. Then it tells the run service to abort.
 */
package com.taltarex.companion;

import android.content.DialogInterface;

class AbortRunListener implements DialogInterface.OnClickListener {
    final RunScreenButtonListener owner;

    AbortRunListener(RunScreenButtonListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        owner.screen.analyticsTracker.setCustomVar(2, "RunID", owner.screen.runPlan.getRunId(), 2);
        owner.screen.analyticsTracker.trackEvent("Run", "aborted", owner.screen.runPlan.getRunId(), 1);
        owner.screen.analyticsTracker.dispatch();
        // The abort comes last, so the tracking calls still read the run plan's ID before the
        // service changes state.
        owner.screen.runService.abort();
    }
}
