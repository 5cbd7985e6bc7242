/*
 * Connects Android's BluetoothGattCallback to the library's GattEventListener. Every callback is
 * forwarded, and some first act on the gatt. A successful connect starts service discovery, and
 * discovery enables notifications on each notifying characteristic of the watch service before
 * onServicesDiscovered is forwarded. A disconnect is followed by onReady. The stack calls these
 * methods on its own binder threads, so the listener gets them there too.
 */
package com.belvinor.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.belvinor.bluetooth.bean.BleUuids;
import com.belvinor.bluetooth.callback.GattEventListener;

import java.util.UUID;

/**
 * Turns the stack's GATT callbacks into GattEventListener calls: discovers services once
 * connected, enables the watch service's notifications, and reports a dropped link as onReady.
 */
public class GattCallback extends BluetoothGattCallback {
    private static final String LOG_TAG = "[GattCallback]";
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it asks the watch to send notifications.
     */
    private static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothHelper core;
    private final GattEventListener listener;

    public GattCallback(BluetoothHelper core, GattEventListener listener) {
        this.core = core;
        this.listener = listener;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Forwarded first, for every state and status, before anything is done with the gatt.
        listener.onConnectionStateChange(gatt, status, newState);
        // A connect that reports an error status is only forwarded; no discovery starts.
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.d(LOG_TAG, "disconnected, state was " + core.getConnectState());
            listener.onReady();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // A failed discovery is not forwarded, so the listener never hears onServicesDiscovered
        // for it.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.d(LOG_TAG, "service discovery failed: " + status);
            return;
        }
        BluetoothGattService service = gatt.getService(BleUuids.SERVICE_UUID);
        // Without the watch service nothing is enabled, but onServicesDiscovered is still
        // forwarded.
        if (service != null) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                // Only characteristics with the NOTIFY property are handled; indicate-only ones
                // are skipped.
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                    continue;
                }
                // This only turns on local delivery of notifications; the descriptor write is what
                // tells the watch to send them.
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_DESCRIPTOR);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            }
        }
        listener.onServicesDiscovered(gatt);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        listener.onCharacteristicChanged(gatt, characteristic);
    }

    /**
     * BluetoothHelper takes a write's completion in onCharacteristicRead, where it writes the
     * next queued chunk and answers callback mode.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        listener.onCharacteristicWrite(gatt, characteristic, status);
        listener.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // Failed MTU changes are not forwarded, so the listener hears only successful ones.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            listener.onMtuChanged(gatt, mtu, status);
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        listener.onReadRemoteRssi(gatt, rssi, status);
    }
}
