package com.taltarex.companion.hrm;

/**
 * Restarts LE scanning and refreshes the list.
 */
class RestartScanTask implements Runnable {
    final HrmPairActivity activity;

    RestartScanTask(HrmPairActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // A null callback means no scan is running, so there is nothing to restart.
        if (activity.scanCallback != null) {
            activity.bluetoothAdapter.stopLeScan(activity.scanCallback);
            activity.bluetoothAdapter.startLeScan(activity.scanCallback);
            activity.refreshList();
        }
    }
}
