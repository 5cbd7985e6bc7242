/*
 * Sends one firmware file to the linked watch over the shared link helper and reports start,
 * progress, reconnect, stop and errors to the caller's IUpgradeCallback. startOTA reads the whole
 * file into memory and calls send, and every acknowledgement comes back through onAcked. When an
 * acknowledgement says the watch is restarting, the manager scans for the address with its last
 * octet raised by one and arms a 30-second timeout. onLinkUp then resumes by sending again. The
 * upgrade, firmware and reconnectAddress fields are the shared state, and every end path clears
 * upgrade before calling back, so the callback may start a new upgrade.
 */
package com.garletro.ranvoo;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jieli.jl_bt_ota.interfaces.BtEventCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Firmware upgrade over the upgrade link (BluetoothHelper): sends the firmware file to the linked
 * watch block by block. A watch without double backup restarts under its address plus one half
 * way; the upgrade waits for a link to that address and goes on from what the watch holds.
 */
public class OTAManager implements BluetoothHelper.LinkListener {
    private static final int ERROR_NOT_CONNECTED = 4114;
    private static final int ERROR_NO_FILE = 20485;
    private static final long RECONNECT_TIMEOUT_MS = 30 * 1000;

    private final BluetoothHelper helper = BluetoothHelper.getInstance();
    /**
     * Bound to the main looper, so the reconnect timeout, and the fail it calls, run on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothOption option = new BluetoothOption();
    private BtEventCallback btEventCallback;
    // Set while an upgrade runs: its callback, file, and the address it sends to
    private IUpgradeCallback upgrade;
    private File file;
    private byte[] firmware;
    private String address;
    // The address the restarted watch comes back under, while it is waited for
    private String reconnectAddress;

    /**
     * Reads reconnectAddress when it fires, before fail clears it, so the message names the
     * address that was awaited.
     */
    private final Runnable reconnectTimeout = () -> fail(new BaseError(ERROR_NOT_CONNECTED,
            "Watch did not come back as " + reconnectAddress));

    /**
     * path is the firmware file until setFirmwareFilePath names another; the links take their
     * context from the activity.
     */
    public OTAManager(Context context, String path) {
        option.setFirmwareFilePath(path);
        helper.addLinkListener(this);
    }

    /** Where the next upgrade reads its firmware. */
    public static class BluetoothOption {
        private String firmwareFilePath;

        public void setFirmwareFilePath(String firmwareFilePath) {
            this.firmwareFilePath = firmwareFilePath;
        }
    }

    public BluetoothOption getBluetoothOption() {
        return option;
    }

    /** The callback hears onConnection(device, 1) when a link gets ready, 0 when it goes down. */
    public void registerBluetoothCallback(BtEventCallback callback) {
        btEventCallback = callback;
    }

    public boolean isOTA() {
        return upgrade != null;
    }

    /** What the linked watch reported, or null while none is linked. */
    public TargetInfoResponse getDeviceInfo() {
        byte[] info = helper.getInfo();
        return info == null ? null : new TargetInfoResponse((info[0] & BluetoothHelper.INFO_DOUBLE_BACKUP) != 0);
    }

    /**
     * Upgrades the linked watch with the firmware file; does nothing while an upgrade runs.
     */
    public void startOTA(IUpgradeCallback callback) {
        if (upgrade != null) return;
        // String.valueOf turns an unset path into the text null, so with no path the read below
        // fails and the caller gets the no-file error rather than a NullPointerException.
        File file = new File(String.valueOf(option.firmwareFilePath));
        byte[] data = new byte[0];
        try {
            data = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            // No file: reported below as no firmware
        }
        // The file is checked before the link, so when both are missing the caller hears only the
        // file error.
        if (data.length == 0) {
            callback.onError(new BaseError(ERROR_NO_FILE, "No firmware in " + file));
        } else if (helper.getDevice() == null) {
            callback.onError(new BaseError(ERROR_NOT_CONNECTED, "Device not connected."));
        } else {
            upgrade = callback;
            this.file = file;
            firmware = data;
            callback.onStartOTA();
            callback.onProgress(0, 0f);
            send();
        }
    }

    private void send() {
        // Re-read on every send, so after a restart address holds the watch's new address and
        // onLinkDown watches that one.
        address = helper.getDevice().getAddress();
        helper.sendFile(BluetoothHelper.KIND_FIRMWARE, file.getName(), firmware, this::onAcked);
    }

    private void onAcked(int stored, int total, boolean restarting) {
        if (upgrade == null) return;
        // Progress is the stored share in percent, e.g. 512 of 2048 bytes gives 25.0; the first
        // argument is always 0.
        upgrade.onProgress(0, stored * 100f / total);
        if (restarting) {
            // Only the last octet is raised, wrapping within one byte with no carry into the octet
            // before it: a last octet of 0F becomes 10, and FF becomes 00.
            int last = Integer.parseInt(address.substring(address.lastIndexOf(':') + 1), 16) + 1;
            // The hex is written in upper case, which is why onLinkUp compares without regard to
            // case.
            reconnectAddress = address.substring(0, address.lastIndexOf(':') + 1) + String.format(Locale.US, "%02X", last & 0xFF);
            helper.scanForWatch(true);
            handler.postDelayed(reconnectTimeout, RECONNECT_TIMEOUT_MS);
            upgrade.onNeedReconnect(reconnectAddress, false);
        } else if (stored >= total) {
            // State is cleared before onStopOTA so the callback may call startOTA again; file
            // stays set until the next start replaces it.
            IUpgradeCallback done = upgrade;
            upgrade = null;
            firmware = null;
            done.onStopOTA();
        }
    }

    private void fail(BaseError error) {
        // Cancels the timeout and stops the scan even when no reconnect was pending; removing a
        // callback that was never posted has no effect.
        handler.removeCallbacks(reconnectTimeout);
        helper.scanForWatch(false);
        reconnectAddress = null;
        IUpgradeCallback failed = upgrade;
        upgrade = null;
        firmware = null;
        failed.onError(error);
    }

    @Override
    public void onLinkUp(BluetoothDevice device) {
        if (upgrade != null && device.getAddress().equalsIgnoreCase(reconnectAddress)) {
            handler.removeCallbacks(reconnectTimeout);
            helper.scanForWatch(false);
            reconnectAddress = null;
            // The watch answers BEGIN with what it already holds, and the upgrade goes on from there
            send();
        }
        // Listeners hear every link, the resumed watch included, and only after the upgrade has
        // resumed.
        if (btEventCallback != null) btEventCallback.onConnection(device, 1);
    }

    @Override
    public void onLinkDown(BluetoothDevice device) {
        // The drop caused by the restart is expected: while reconnectAddress is set it does not
        // fail the upgrade, and the timeout covers the wait instead.
        if (upgrade != null && reconnectAddress == null && device.getAddress().equals(address)) {
            fail(new BaseError(ERROR_NOT_CONNECTED, "Link to " + address + " lost."));
        }
        if (btEventCallback != null) btEventCallback.onConnection(device, 0);
    }
}
