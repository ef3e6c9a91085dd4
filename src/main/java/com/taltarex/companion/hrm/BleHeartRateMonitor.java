package com.taltarex.companion.hrm;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.taltarex.util.RemoteLogger;

import java.util.UUID;

/**
 * Connects over GATT and turns Heart Rate Measurement values into readings delivered on the
 * handler created in start.
 */
public class BleHeartRateMonitor extends AbstractMonitor {
	public static final UUID HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
	
	boolean running = true;
	private Handler handler;
	
	private BluetoothDevice device;
	
	BluetoothGatt gatt;
	
	public BleHeartRateMonitor(BluetoothDevice device) {
		this.device = device;
	}
	
	@Override
	public void start(Context c) {
		RemoteLogger.log("BLE", "Connecting");
		running = true;
		// Created in start, so deliveries run on that thread's looper, and start must run on a
		// looper thread.
		handler = new Handler();
		
		connectGatt(c);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void stop() {
		RemoteLogger.log("BLE", "Disconnecting");
		running = false;
		
		// With no gatt set, stopping only clears running.
		if (gatt != null) {
			gatt.disconnect();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	void connectGatt(Context c) {
		// autoConnect false connects directly instead of waiting for the device to come into
		// range.
		device.connectGatt(c, false, new HrmGattCallback(this, c));
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
		RemoteLogger.log("BLE", "UUID: " + characteristic.getUuid());
		// This is special handling for the Heart Rate Measurement profile.
		// If the characteristic has the Heart Rate Measurement UUID then
		// read the rate in the format given by the flags
		if (HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
			int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			int format;
			// Bit 0 of the value's flags byte selects a UINT16 or UINT8 rate, read from offset 1.
			if ((flag & 0x01) != 0) {
				format = BluetoothGattCharacteristic.FORMAT_UINT16;
				RemoteLogger.log("BLE", "Heart rate format UINT16.");
			} else {
				format = BluetoothGattCharacteristic.FORMAT_UINT8;
				RemoteLogger.log("BLE", "Heart rate format UINT8.");
			}
			
			final int heartRate = characteristic.getIntValue(format, 1);
			RemoteLogger.log("BLE", String.format("Received heart rate: %d", heartRate));
			
			final HrmReading reading = new HrmReading();
			reading.setRate(heartRate);
			// A rate of 0 means no pulse is detected yet.
			reading.setState(heartRate == 0 ? MonitorState.NO_RATE : MonitorState.ACTIVE);
			
			// Delivered through handler, so start must have run first.
			handler.post(new DataDeliveryTask(this, reading));
		}
	}

}
