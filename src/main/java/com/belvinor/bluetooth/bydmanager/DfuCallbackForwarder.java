/*
 * Adapts the Nordic DFU library's DfuProgressListener to the app's IDFUProgressCallback. Each
 * listener method wraps the matching callback call in a Runnable and hands it to
 * core.runOnMainThread. The callback therefore runs wherever that helper dispatches, not directly
 * on the thread the DFU library reports from. Arguments pass through unchanged and in the same
 * order. Nothing is filtered, throttled or kept between events. The parameters are final so the
 * anonymous Runnables can capture them.
 */
package com.belvinor.bluetooth.bydmanager;

import com.belvinor.bluetooth.BluetoothHelper;
import com.belvinor.bluetooth.callback.IDFUProgressCallback;

import no.nordicsemi.android.dfu.DfuProgressListener;

public class DfuCallbackForwarder implements DfuProgressListener {

    /**
     * Receives every event one-for-one, under the same method name and with the same arguments.
     */
    private IDFUProgressCallback callback;
    /**
     * Used here only for runOnMainThread; no connection state is read or changed.
     */
    private BluetoothHelper core;

    public DfuCallbackForwarder(BluetoothHelper core, IDFUProgressCallback callback) {
        this.callback = callback;
        this.core = core;
    }

    /**
     * Like every method below, this only wraps the call in a Runnable and adds no work of its own.
     */
    @Override
    public void onDeviceConnecting(final String deviceAddress) {
        core.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onDeviceConnecting(deviceAddress);
            }
        });
    }

    @Override
    public void onDeviceConnected(final String deviceAddress) {
        core.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onDeviceConnected(deviceAddress);
            }
        });
    }

    @Override
    public void onDfuProcessStarting(final String deviceAddress) {
        core.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onDfuProcessStarting(deviceAddress);
            }
        });
    }

    @Override
    public void onDfuProcessStarted(final String deviceAddress) {
        core.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onDfuProcessStarted(deviceAddress);
            }
        });
    }

    @Override
    public void onEnablingDfuMode(final String deviceAddress) {
        core.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onEnablingDfuMode(deviceAddress);
            }
        });
    }

    /**
     * Speed, average speed and the part counters are passed on as the DFU library reports them,
     * with no rounding or unit change.
     */
    @Override
    public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
        core.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onProgressChanged(deviceAddress, percent, speed, avgSpeed, currentPart, partsTotal);
            }
        });
    }

    @Override
    public void onFirmwareValidating(final String deviceAddress) {
        core.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onFirmwareValidating(deviceAddress);
            }
        });
    }

    @Override
    public void onDeviceDisconnecting(final String deviceAddress) {
        core.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onDeviceDisconnecting(deviceAddress);
            }
        });
    }

    @Override
    public void onDeviceDisconnected(final String deviceAddress) {
        core.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onDeviceDisconnected(deviceAddress);
            }
        });
    }

    @Override
    public void onDfuCompleted(final String deviceAddress) {
        core.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onDfuCompleted(deviceAddress);
            }
        });
    }

    /**
     * An abort is forwarded as its own event; no onError call is made for it.
     */
    @Override
    public void onDfuAborted(final String deviceAddress) {
        core.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onDfuAborted(deviceAddress);
            }
        });
    }

    /**
     * error and errorType are the DFU library's raw integer codes and reach the callback without
     * any mapping.
     */
    @Override
    public void onError(final String deviceAddress, final int error, final int errorType, final String message) {
        core.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callback.onError(deviceAddress, error, errorType, message);
            }
        });
    }
}
