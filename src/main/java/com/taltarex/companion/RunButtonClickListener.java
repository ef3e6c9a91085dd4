/*
 * Toggles the run screen's controls whenever the view it listens to is clicked.
 */
package com.taltarex.companion;

import android.view.View;

class RunButtonClickListener implements View.OnClickListener {

    final RunScreen screen;

    RunButtonClickListener(RunScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(View view) {
        screen.toggleControls();
    }

}
