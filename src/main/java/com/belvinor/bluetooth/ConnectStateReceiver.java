/*
 * Reacts to adapter state broadcasts on behalf of a BluetoothHelper. STATE_OFF calls disconnect
 * and then closeGatt, STATE_ON calls autoConnectDevice, and every other state, including turning
 * on and turning off, is only logged.
 */
package com.belvinor.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Follows the phone's Bluetooth switch: turning it off drops the link, turning it on tries to
 * reconnect the saved watch.
 */
public class ConnectStateReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "[ConnectStateReceiver]";

    private final Context context;
    private final BluetoothHelper core;

    public ConnectStateReceiver(Context context, BluetoothHelper core) {
        this.context = context;
        this.core = core;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        // A broadcast without the extra reads as ERROR, which matches neither branch, so nothing
        // is done.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        // Logs with the context given to the constructor, not the one onReceive receives.
        Log.d(LOG_TAG, "bluetooth state " + state + " in " + this.context.getPackageName());
        if (state == BluetoothAdapter.STATE_OFF) {
            core.disconnect();
            core.closeGatt();
        } else if (state == BluetoothAdapter.STATE_ON) {
            core.autoConnectDevice();
        }
    }
}
