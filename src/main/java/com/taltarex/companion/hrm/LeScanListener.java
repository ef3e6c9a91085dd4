/*
 * LE scan callback that posts a DeviceFoundTask to the pairing activity's UI thread for each
 * result, passing itself both as owner and as the callback to restart. Signal strength and the
 * scan record are ignored.
 */
package com.taltarex.companion.hrm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.taltarex.util.DebugLog;

class LeScanListener implements BluetoothAdapter.LeScanCallback {

    final HrmPairActivity activity;

    LeScanListener(HrmPairActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        DebugLog.log("BT", "Got device");
        // runOnUiThread moves the list update onto the UI thread.
        activity.runOnUiThread(new DeviceFoundTask(this, this, bluetoothDevice));
    }
}
