// Stand-in for the JieLi OTA SDK's BtEventCallback: written from its callers in MainActivity; not the vendor's code.
package com.jieli.jl_bt_ota.interfaces;

import android.bluetooth.BluetoothDevice;

/**
 * Hears the upgrade link to a watch come up (status 1) or go down (status 0).
 */
public abstract class BtEventCallback {

    public abstract void onConnection(BluetoothDevice device, int status);
}
