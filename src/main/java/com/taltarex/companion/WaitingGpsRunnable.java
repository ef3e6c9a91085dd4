/*
 * Runnable that sets the run service's status to WAITING_GPS when it is executed.
 */
package com.taltarex.companion;

class WaitingGpsRunnable implements Runnable {
    final RunService service;

    WaitingGpsRunnable(RunService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.setStatus(RunServiceStatus.WAITING_GPS);
    }
}
