/*
 * Volume slider listener that acts only when the user releases the thumb, setting the announce
 * volume from the slider's final progress. The other two callbacks do nothing.
 */
package com.taltarex.companion;

import android.widget.SeekBar;

import com.taltarex.util.RemoteLogger;

class VolumeCommitListener implements SeekBar.OnSeekBarChangeListener {

    final RunScreen screen;

    VolumeCommitListener(RunScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The log entry is written even when the guard below stops the volume from being applied.
        RemoteLogger.log("VOLUME", "Slider at: " + seekBar.getProgress());
        // runService is null while the service is disconnected, and the announcer may also be
        // null, so both are checked before the volume is set.
        if (screen.runService != null && screen.runService.getAnnouncer() != null
                && seekBar != null) {
            screen.runService.getAnnouncer().setAnnounceVolume(seekBar.getProgress());
        }
    }
}
