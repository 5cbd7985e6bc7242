/*
 * When run, logs that the connect time is over and calls disconnect on the BluetoothHelper it was
 * given; it keeps no other state.
 */
package com.belvinor.bluetooth.bydmanager;

import android.util.Log;

import com.belvinor.bluetooth.BluetoothHelper;

public class ConnectTimeoutTask implements Runnable {

    private BluetoothHelper core;

    public ConnectTimeoutTask(BluetoothHelper core) {
        this.core = core;
    }

    @Override
    public void run() {
        Log.d("[BYDConnect]", "connect time over");
        core.disconnect();
    }
}
