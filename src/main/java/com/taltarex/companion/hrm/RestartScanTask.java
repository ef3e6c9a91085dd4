/*
 * Runnable that restarts the pairing activity's LE scan with its stored callback and refreshes the
 * device list. It does nothing while no LE callback is set.
 */
package com.taltarex.companion.hrm;

class RestartScanTask implements Runnable {
    final HrmPairActivity activity;

    RestartScanTask(HrmPairActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.leScanCallback != null) {
            activity.bluetoothAdapter.stopLeScan(activity.leScanCallback);
            activity.bluetoothAdapter.startLeScan(activity.leScanCallback);
            activity.deviceAdapter.notifyDataSetChanged();
        }
    }
}
