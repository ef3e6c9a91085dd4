/*
 * Completion callback for an overlay's dismissal: it clears the run screen's backLocked flag, then
 * removes the overlay view from its FrameLayout.
 */
package com.taltarex.companion;

import android.view.View;
import android.widget.FrameLayout;

class OverlayDismissCallback implements Callback {
    final RunScreenButtonListener owner;
    final FrameLayout layout;
    final View view;

    OverlayDismissCallback(RunScreenButtonListener owner, FrameLayout layout, View view) {
        this.owner = owner;
        this.layout = layout;
        this.view = view;
    }

    @Override
    public void onComplete() {
        owner.screen.backLocked = false;
        layout.removeView(view);
    }
}
