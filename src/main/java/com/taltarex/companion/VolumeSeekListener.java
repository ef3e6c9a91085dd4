/*
 * Volume slider listener that sets the announcer volume on every progress change, whether or not
 * the user made it, as long as the service and its announcer are present. The two touch callbacks
 * do nothing.
 */
package com.taltarex.companion;

import android.widget.SeekBar;

class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {

    final RunScreen screen;

    VolumeSeekListener(RunScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (screen.runService != null && screen.runService.getAnnouncer() != null) {
            screen.runService.getAnnouncer().setVolume(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
