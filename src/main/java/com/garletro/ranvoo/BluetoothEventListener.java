/*
 * One-method callback that BluetoothHelper's scan calls on the main thread for every result while
 * the scan is on; repeated results are not filtered.
 */
package com.garletro.ranvoo;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth_connect.bean.ble.BleScanMessage;

/**
 * Hears each device the upgrade link's scan finds while it waits for a restarted watch.
 */
public interface BluetoothEventListener {

    void onBtDiscovery(BluetoothDevice device, BleScanMessage message);
}
