/*
 * List adapter behind the pairing screen's device list. addDevice keeps the devices unique by
 * hardware address, and getView shows each one in a simple_list_item_1 row. addDevice itself does
 * not call notifyDataSetChanged.
 */
package com.taltarex.companion.hrm;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class DeviceListAdapter extends BaseAdapter {

    private List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    final HrmPairActivity activity;

    DeviceListAdapter(HrmPairActivity activity) {
        this.activity = activity;
    }

    public void addDevice(BluetoothDevice device) {
        if (device == null) {
            return;
        }
        // Linear search by address. A device reported again, for example by repeated scan results,
        // is dropped, so the first object stored for an address is kept.
        for (BluetoothDevice d: devices) {
            if (d.getAddress().equals(device.getAddress())) {
                return;
            }
        }
        this.devices.add(device);
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions. Devices are only ever appended, so an id keeps pointing at the same
        // device.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // Reuses a recycled row when one is given and otherwise inflates the platform one-line
        // layout.
        if (view == null) {
            view = View.inflate(activity, android.R.layout.simple_list_item_1, null);
        }
        TextView textView = ((TextView) view.findViewById(android.R.id.text1));
        BluetoothDevice device = devices.get(position);
        String name = device.getName();
        // A device with no name is shown by its address.
        textView.setText(name != null ? name : device.getAddress());
        return view;
    }
}
