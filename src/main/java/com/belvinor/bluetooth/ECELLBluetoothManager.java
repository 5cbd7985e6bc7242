/*
 * Process-wide front for one library BluetoothHelper. getInstance gives the singleton, and init
 * must run before any other method because every one of them uses helper, which is null until
 * then. Listeners live in a single list that is handed to the helper after every change and also
 * passed to connect2, so the helper and the manager always hold the same list object.
 */
package com.belvinor.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.belvinor.bluetooth.callback.IConnectListener;

import java.util.ArrayList;

/**
 * The app's entry to the watch link: one BluetoothHelper per application, and one listener list
 * that the helper shares, so scan results and states reach every registered listener.
 */
public class ECELLBluetoothManager {
    private static final String LOG_TAG = "[ECELLManager]";
    /**
     * Created lazily in getInstance, under the class lock.
     */
    private static ECELLBluetoothManager instance;

    private final ArrayList<IConnectListener> listeners = new ArrayList<>();
    private BluetoothHelper helper;

    public static synchronized ECELLBluetoothManager getInstance() {
        if (instance == null) {
            instance = new ECELLBluetoothManager();
        }
        return instance;
    }

    /**
     * Makes the helper on the application context; a later call from the same application keeps
     * it.
     */
    public synchronized void init(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context, such as a fresh application in a test run, gets a new
        // helper and an empty listener list, since the old listeners were registered with the old
        // helper.
        if (helper == null || helper.getContext() != appContext) {
            helper = new BluetoothHelper(appContext);
            listeners.clear();
        }
    }

    public void registerListener(IConnectListener listener) {
        // A listener registered twice is kept in the list only once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        // Handing the list over after every change keeps the helper's copy current even if it was
        // replaced by init.
        helper.setConnectListeners(listeners);
    }

    public void unregisterListener(IConnectListener listener) {
        listeners.remove(listener);
        helper.setConnectListeners(listeners);
    }

    public void scanDevice(boolean isEnabled) {
        helper.scanDevices(isEnabled);
    }

    public void connect(BluetoothDevice device) {
        // connect2 receives the shared list as well, so it sees the same listeners as
        // registerListener.
        helper.connect2(device.getAddress(), listeners);
    }

    public void disConnectDevice() {
        helper.disconnect();
    }

    public void autoConnectDevice() {
        helper.autoConnectDevice();
    }

    /**
     * The builders return null for bad input; such a frame is not sent.
     */
    public void sendCommandA2D(byte[] command) {
        if (command == null) {
            Log.d(LOG_TAG, "command is null");
            return;
        }
        helper.send(command);
    }

    public void changeMtu(int mtu) {
        helper.requestMtu(mtu);
    }
}
