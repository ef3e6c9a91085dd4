/*
 * Runnable that makes the run service register its GPS listeners when it is executed.
 */
package com.taltarex.companion;

class ServiceTaskRunnable implements Runnable {
    final RunService service;

    ServiceTaskRunnable(RunService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.registerGpsListeners();
    }
}
