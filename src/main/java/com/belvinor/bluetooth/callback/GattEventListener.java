/*
 * Callback contract for GATT events. Apart from onReady, each method takes the same parameters as
 * the BluetoothGattCallback method of that name, so implementations can receive those events
 * one-to-one.
 */
package com.belvinor.bluetooth.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

public interface GattEventListener {
    void onReady();

    void onServicesDiscovered(BluetoothGatt gatt);

    void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onMtuChanged(BluetoothGatt gatt, int mtu, int status);

    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);
}
