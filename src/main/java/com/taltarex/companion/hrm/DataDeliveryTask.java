/*
 * Runnable that holds one reading and, when run, passes it to the monitor's dispatchReading, so
 * the delivery happens on whichever thread runs it.
 */
package com.taltarex.companion.hrm;

class DataDeliveryTask implements Runnable {
    final BleHeartRateMonitor monitor;
    final HrmReading reading;

    DataDeliveryTask(BleHeartRateMonitor monitor, HrmReading reading) {
        this.monitor = monitor;
        this.reading = reading;
    }

    @Override
    public void run() {
        monitor.dispatchReading(reading);
    }
}
