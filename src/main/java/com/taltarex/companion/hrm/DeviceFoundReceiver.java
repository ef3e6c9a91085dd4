/*
 * Broadcast receiver for classic Bluetooth discovery. For each ACTION_FOUND intent it takes the
 * device from the extras. If the device has a name and the pairing activity accepts it, the
 * receiver adds it to the activity's list. Intents with other actions are ignored.
 */
package com.taltarex.companion.hrm;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taltarex.util.DebugLog;

class DeviceFoundReceiver extends BroadcastReceiver {
    final HrmPairActivity activity;

    DeviceFoundReceiver(HrmPairActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // When discovery finds a device
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // Get the BluetoothDevice object from the Intent
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            DebugLog.log("BLUE", "Found device: " + device.getName());
            // Devices without a name are skipped, and isUsableDevice filters the rest before they
            // reach the list.
            if (device != null && device.getName() != null && activity.isUsableDevice(device)) {
                activity.addDevice(device);
            }
        }
    }
}
