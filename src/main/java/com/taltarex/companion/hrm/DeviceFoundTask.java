/*
 * Runnable that LeScanListener posts to the UI thread for each LE scan result. It stops and
 * restarts the LE scan with the same callback, then adds the found device to the pairing
 * activity's list.
 */
package com.taltarex.companion.hrm;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

class DeviceFoundTask implements Runnable {
    final LeScanListener owner;
    final BluetoothAdapter.LeScanCallback scanCallback;
    final BluetoothDevice device;

    DeviceFoundTask(LeScanListener owner, BluetoothAdapter.LeScanCallback scanCallback, BluetoothDevice device) {
        this.owner = owner;
        this.scanCallback = scanCallback;
        this.device = device;
    }

    /**
     * stopLeScan and startLeScan exist only from API 18, JELLY_BEAN_MR2, hence the annotation.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void run() {
        owner.activity.bluetoothAdapter.stopLeScan(scanCallback);
        owner.activity.bluetoothAdapter.startLeScan(scanCallback);
        owner.activity.addDevice(device);
    }
}
