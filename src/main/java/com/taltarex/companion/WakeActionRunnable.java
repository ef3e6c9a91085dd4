/*
 * Sends the WAKE action to the run service's handleAction, on the thread of the poller's handler.
 */
package com.taltarex.companion;

class WakeActionRunnable implements Runnable {
    final StatusPollThread poller;

    WakeActionRunnable(StatusPollThread poller) {
        this.poller = poller;
    }

    @Override
    public void run() {
        poller.service.handleAction("com.taltarex.actions.WAKE");
    }
}
