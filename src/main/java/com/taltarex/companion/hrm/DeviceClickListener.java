/*
 * Click handler for the device list: it looks up the clicked position in the activity's device
 * adapter and asks the activity to connect to that BluetoothDevice. The cast relies on the adapter
 * holding only devices.
 */
package com.taltarex.companion.hrm;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.AdapterView;

class DeviceClickListener implements AdapterView.OnItemClickListener {
    final HrmPairActivity activity;

    DeviceClickListener(HrmPairActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        activity.connectToDevice((BluetoothDevice) activity.deviceAdapter.getItem(position));
    }
}
