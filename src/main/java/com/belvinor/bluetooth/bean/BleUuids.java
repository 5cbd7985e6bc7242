/*
 * UUIDs of the watch's GATT service and of its write characteristic; APK_UUID is the same object
 * as SERVICE_UUID, so the two can never differ.
 */
package com.belvinor.bluetooth.bean;

import java.util.UUID;

/**
 * UUIDs of the watch's GATT service. APK_UUID is the value LeScanHandler saves under
 * "USER"/"UUID" when a watch advertises SERVICE_UUID, so AutoConnectThread only reconnects to a
 * watch that was found that way.
 */
public class BleUuids {
    public static final UUID SERVICE_UUID = UUID.fromString("5a1e0f00-7c3b-4d2a-9e61-3b8d2c4f7a10");

    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("5a1e0f01-7c3b-4d2a-9e61-3b8d2c4f7a10");

    public static final UUID APK_UUID = SERVICE_UUID;
}
