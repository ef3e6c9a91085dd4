/*
 * Applies one wearable message to the run service: "/pause" toggles pause and "/skip" calls
 * startStage. Any other path is ignored.
 */
package com.taltarex.companion;

import com.google.android.gms.wearable.MessageEvent;

class WearMessageRunnable implements Runnable {
    final RunService service;
    final MessageEvent messageEvent;

    WearMessageRunnable(RunService service, MessageEvent messageEvent) {
        this.service = service;
        this.messageEvent = messageEvent;
    }

    @Override
    public void run() {
        // The two checks are separate ifs, but one path can match at most one of them.
        if (messageEvent.getPath().equals("/pause")) {
            service.togglePause();
        }
        if (messageEvent.getPath().equals("/skip")) {
            service.startStage();
        }
    }
}
