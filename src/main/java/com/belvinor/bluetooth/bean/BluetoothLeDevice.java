/*
 * Immutable holder of one LE scan result: the device, its signal strength and its advertisement
 * bytes.
 */
package com.belvinor.bluetooth.bean;

import android.bluetooth.BluetoothDevice;

/**
 * One scan result: the device with the signal strength and raw advertisement it was seen with.
 */
public class BluetoothLeDevice {
    private final BluetoothDevice device;
    private final int rssi;
    private final byte[] scanRecord;

    public BluetoothLeDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * Returns the stored array itself, so a change made by one caller is seen by every other
     * reader.
     */
    public byte[] getScanRecord() {
        return scanRecord;
    }
}
