/*
 * Sends one media key event, built by the run service, as an ordered broadcast with no receiver
 * permission.
 */
package com.taltarex.companion;

import android.content.Intent;
import android.os.SystemClock;

class KeyEventBroadcastRunnable implements Runnable {
    final RunService service;
    final int action;
    final int keyCode;

    KeyEventBroadcastRunnable(RunService service, int action, int keyCode) {
        this.service = service;
        this.action = action;
        this.keyCode = keyCode;
    }

    @Override
    public void run() {
        // The timestamp is taken when the runnable runs, so a delayed post carries its firing
        // time, not the time it was scheduled.
        long currentTime = SystemClock.uptimeMillis();
        Intent eventIntent = service.buildMediaIntent(currentTime, action, keyCode);
        service.sendOrderedBroadcast(eventIntent, null);
    }
}
