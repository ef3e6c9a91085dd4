/*
 * Schedules three press-and-release pairs through the run service, 100 ms apart: pause at 50/150
 * ms, play-pause at 250/350 ms, then play at 450/550 ms.
 */
package com.taltarex.companion;

import android.view.KeyEvent;

class MediaKeySequenceRunnable implements Runnable {
    final RunService service;

    MediaKeySequenceRunnable(RunService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // The first argument's 0 and 1 equal KeyEvent.ACTION_DOWN and ACTION_UP, so each key gets
        // a down then an up.
        service.postDelayedKey(0, KeyEvent.KEYCODE_MEDIA_PAUSE, 50);
        service.postDelayedKey(1, KeyEvent.KEYCODE_MEDIA_PAUSE, 150);
        service.postDelayedKey(0, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 250);
        service.postDelayedKey(1, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 350);
        service.postDelayedKey(0, KeyEvent.KEYCODE_MEDIA_PLAY, 450);
        service.postDelayedKey(1, KeyEvent.KEYCODE_MEDIA_PLAY, 550);
    }
}
