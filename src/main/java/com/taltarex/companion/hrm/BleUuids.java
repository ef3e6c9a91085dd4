/*
 * Holds Bluetooth Low Energy UUID strings: a private table, filled once in the static block, from
 * service and characteristic UUIDs to readable names, plus public constants for the heart rate
 * measurement and client configuration UUIDs.
 */
package com.taltarex.companion.hrm;

import java.util.HashMap;

public class BleUuids {

    private static HashMap<String,String> serviceNames = new HashMap<String, String>();

    static {
        serviceNames.put("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate Service");
        serviceNames.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");

        serviceNames.put("00002a37-0000-1000-8000-00805f9b34fb", "Heart Rate Measurement");
        serviceNames.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
    }

    public static String heartRateMeasurementUuid = "00002a37-0000-1000-8000-00805f9b34fb";
    public static String clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb";

}
