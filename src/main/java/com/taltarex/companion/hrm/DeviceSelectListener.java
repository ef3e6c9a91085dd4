/*
 * Selection handler that connects the pairing activity to the selected BluetoothDevice. Clearing
 * the selection does nothing.
 */
package com.taltarex.companion.hrm;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.AdapterView;

class DeviceSelectListener implements AdapterView.OnItemSelectedListener {
    final HrmPairActivity activity;

    DeviceSelectListener(HrmPairActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        activity.connectToDevice((BluetoothDevice) activity.deviceAdapter.getItem(position));
    }

    /**
     * Nothing is undone when the selection clears, so any existing connection stays as it is.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
