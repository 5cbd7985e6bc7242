/*
 * Handles BluetoothAdapter LE scan results and fans matching devices out to every registered
 * IConnectListener. A device whose name contains DfuTarg is reported at once, on the calling
 * thread. Separately, the advertised UUIDs are parsed and checked inside a Runnable given to
 * core.runOnMainThread. When BleUuids.SERVICE_UUID is among them, it is stored in preferences and
 * each listener gets onScanDevice. A DfuTarg device that also advertises that UUID is therefore
 * reported twice, with a new BluetoothLeDevice each time.
 */
package com.belvinor.bluetooth.callback;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.belvinor.bluetooth.BluetoothHelper;
import com.belvinor.bluetooth.bean.BleUuids;
import com.belvinor.bluetooth.bean.BluetoothLeDevice;
import com.belvinor.bluetooth.utils.PrefUtils;
import com.belvinor.bluetooth.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LeScanHandler implements BluetoothAdapter.LeScanCallback {
    /**
     * This is the same list object the caller passed in, so listeners it adds or removes are seen
     * on the next scan result.
     */
    private ArrayList<IConnectListener> scanListeners;
    private BluetoothHelper core;
    private BluetoothAdapter adapter;

    public LeScanHandler(ArrayList<IConnectListener> scanListeners, BluetoothHelper core, BluetoothAdapter adapter) {
        this.scanListeners = scanListeners;
        this.core = core;
        this.adapter = adapter;
    }

    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        // 掃到DFU模式的設備
        if (device.getName() != null && device.getName().contains("DfuTarg")) {
            for (int i = 0; i < scanListeners.size(); i++) {
                scanListeners.get(i).onScanDevice(new BluetoothLeDevice(device, rssi, scanRecord));
            }
        }
        final List<UUID> uuids = Utils.parseFromAdvertisementData(scanRecord);

        core.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < uuids.size(); i++) {
                    if (uuids.get(i).equals(BleUuids.SERVICE_UUID)) {
                        PrefUtils.putValue(core.getContext(), "USER", "UUID", uuids.get(i).toString());

                        for (int j = 0; j < scanListeners.size(); j++) {
                            scanListeners.get(j).onScanDevice(new BluetoothLeDevice(device, rssi, scanRecord));
                        }
                        // Stops after the first match, so this path notifies each listener once
                        // per scan result.
                        break;
                    }
                }
            }
        });
    }
}
