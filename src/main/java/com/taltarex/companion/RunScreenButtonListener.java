/*
 * A single click listener shared by the run screen's buttons, which picks its action by comparing
 * the clicked view against each button field by identity. Resume records analytics, starts running
 * and hides the controls. Abort, finish and skip each open a Yes/No confirmation whose listeners
 * receive this object. Lock places a lock-screen overlay on the main frame, rotate flips the
 * stored orientation preference, and volume opens the volume dialog. A view that matches none of
 * the buttons does nothing.
 */
package com.taltarex.companion;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

final class RunScreenButtonListener implements View.OnClickListener {

    final RunScreen screen;

    RunScreenButtonListener(RunScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(View view) {
        if (view == screen.resumeButton) {
            // The run id is set as custom variable slot 2 with scope 2 before the event is
            // tracked, so the "started" event carries it. dispatch then sends the queued events.
            screen.analyticsTracker.setCustomVar(2, "RunID", screen.runPlan.getRunId(), 2);
            screen.analyticsTracker.trackEvent("Run", "started", screen.runPlan.getRunId(), 1);
            screen.analyticsTracker.dispatch();
            screen.runService.startRunning(false);
            screen.hideControls();
        } else if (view == screen.pauseButton) {
            screen.runService.togglePause();
        } else if (view == screen.abortButton) {
            // abortButton asks whether to abort the run; the dialog warns that stats will be
            // discarded.
            new AlertDialog.Builder(
                screen).setTitle("Abort Run").setMessage(
                    "Are you sure you want to abort? (stats will be discarded)").setPositiveButton(
                        "Yes", new AbortRunListener(this)).setNegativeButton(
                            "No", new DismissAbortListener(this)).create().show();
        } else if (view == screen.finishButton) {
            // finishButton asks whether to finish the run.
            new AlertDialog.Builder(
                screen).setTitle("Finish Run").setMessage("Are you sure you want to finish?").setPositiveButton(
                    "Yes", new FinishRunListener(this)).setNegativeButton(
                        "No", new DismissFinishListener(this)).create().show();
        } else if (view == screen.skipButton) {
            // skipButton asks whether to skip the current interval.
            new AlertDialog.Builder(
                screen).setTitle("Skip interval").setMessage(
                    "Are you sure you want to skip this interval?").setPositiveButton(
                        "Yes", new SkipRunListener(this)).setNegativeButton(
                            "No", new DismissSkipListener(this)).create().show();
        } else if (view == screen.lockButton) {
            screen.hideControls();
            // backLocked is set together with showing the overlay.
            screen.backLocked = true;
            FrameLayout overlayHost = (FrameLayout) screen.findViewById(R.id.main_frame);
            // Inflated with no parent and then added to the main frame, so the overlay sits on top
            // of the run screen.
            final View lockView = View.inflate(screen, R.layout.lockscreen, null);
            overlayHost.addView(lockView);

            // lock_frame belongs to the inflated layout, so it can only be found after addView.
            LockFrame lockFrame = (LockFrame) overlayHost.findViewById(R.id.lock_frame);
            // The callback is handed the host and the overlay view, which keeps them alongside
            // this listener.
            lockFrame.setListener(new OverlayDismissCallback(this, overlayHost, lockView));
        } else if (view == screen.rotateButton) {
            // Stores the opposite of the current preference. commit writes it before
            // applyOrientation runs.
            PreferenceManager.getDefaultSharedPreferences(screen).
                edit().
                putBoolean("portrait", !screen.isPortraitPreferred()).
                commit();
            screen.applyOrientation();
        } else if (view == screen.volumeButton) {
            // volumeButton opens the volume dialog.
            screen.showVolumeDialog();
        }
    }
}
