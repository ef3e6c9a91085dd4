/*
 * Receives GATT events for a BLE heart rate monitor and drives its lifecycle. On connect it starts
 * service discovery and stores the gatt handle on the monitor. After discovery it turns on
 * notifications for each heart rate measurement characteristic found, and every value read or
 * notified goes to monitor.handleCharacteristic. While monitor.running is set, a dropped or failed
 * link is reconnected through monitor.connectGatt. A clean disconnect after running is cleared
 * closes the gatt.
 */
package com.taltarex.companion.hrm;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.taltarex.util.DebugLog;

import java.util.UUID;

class HrmGattCallback extends BluetoothGattCallback {
    final BleHeartRateMonitor monitor;
    final Context context;

    HrmGattCallback(BleHeartRateMonitor monitor,
                    Context context) {
        this.monitor = monitor;
        this.context = context;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        DebugLog.log("BLE", "Got state: " + status + " -> " + newState);

        // Any non-success status is handled as a lost link, whatever newState says, so reconnect
        // is tried whenever monitor.running is set.
        if(status != BluetoothGatt.GATT_SUCCESS) {
            if(monitor.running) {
                DebugLog.log("BLE", "Disconnected. Reconnect");
                monitor.connectGatt(context);
            }
        } else {
            // discoverServices works asynchronously, and its result arrives in
            // onServicesDiscovered.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                gatt.discoverServices();
                DebugLog.log("BLE", "Connected");
                monitor.gatt = gatt;
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                if (monitor.running) {
                    DebugLog.log("BLE", "Disconnected. Reconnect");
                    monitor.connectGatt(context);
                } else {
                    // The monitor is no longer running, so the client is released instead of
                    // reconnected.
                    gatt.close();
                }
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            DebugLog.log("BLE", "New services");
            for (BluetoothGattService service: gatt.getServices()) {
                DebugLog.log("BLE", "Service: " + service.getUuid());
                for (BluetoothGattCharacteristic characteristic: service.getCharacteristics()) {
                    // This matches a substring of the UUID text, so any UUID containing 2a37
                    // counts, not only the exact BleUuids.heartRateMeasurementUuid.
                    if (characteristic.getUuid().toString().contains("2a37")) {
                        DebugLog.log("BLE", "Adding notification for : " + characteristic.getUuid());
                        // Enabling locally only routes notifications to this callback. The device
                        // starts sending them after the descriptor write below.
                        boolean result = gatt.setCharacteristicNotification(characteristic, true);
                        if (!result) {
                            DebugLog.log("BLE", "Failed to set notification");
                        }
                        // Writing ENABLE_NOTIFICATION_VALUE to the client configuration descriptor
                        // asks the device to push measurements.
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(BleUuids.clientConfigUuid));
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    }
                }
            }
        } else {
            DebugLog.log("BLE", "onServicesDiscovered received: " + status);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic,
                                     int status) {
        // Failed reads are dropped, so only successful values reach the monitor.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return;
        }
        monitor.handleCharacteristic(characteristic);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        // Notifications arrive without a status, so each one is passed on.
        monitor.handleCharacteristic(characteristic);
    }
}
