/*
 * Runnable that asks the run service to recompute its statistics through updateStats when it runs.
 */
package com.taltarex.companion;

class DelayedServiceRunnable implements Runnable {
    final RunService service;

    DelayedServiceRunnable(RunService service) {
        this.service = service;
    }

    @Override
    public void run() {
        this.service.updateStats();
    }
}
