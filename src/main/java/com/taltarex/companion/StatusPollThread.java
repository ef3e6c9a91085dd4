/*
 * Background poll that, while the service status is STARTED, sleeps two seconds and then posts a
 * WakeActionRunnable to the given handler.
 */
package com.taltarex.companion;

import android.os.Handler;

class StatusPollThread extends Thread {
    final Handler handler;
    final RunService service;

    StatusPollThread(RunService service, Handler handler) {
        this.service = service;
        this.handler = handler;
    }

    @Override
    public void run() {
        // The status is checked before sleeping, so one more wake is posted after the status
        // leaves STARTED.
        while (service.status == RunServiceStatus.STARTED) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // An interrupted sleep is printed and the loop carries on, posting its wake early.
                e.printStackTrace();
            }
            handler.post(new WakeActionRunnable(this));
        }
    }
}
