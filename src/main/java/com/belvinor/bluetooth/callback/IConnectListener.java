/*
 * Listener told of scanned devices, a connected device, raw command bytes and integer connection
 * states; LeScanHandler calls onScanDevice.
 */
package com.belvinor.bluetooth.callback;

import android.bluetooth.BluetoothDevice;

import com.belvinor.bluetooth.bean.BluetoothLeDevice;

public interface IConnectListener {
    void onScanDevice(BluetoothLeDevice device);

    void onConnectDevice(BluetoothDevice device);

    void onCommand_d2a(byte[] command);

    void onConnectState(int state);
}
