/*
 * Unpacks a resource package, sends each of its files in turn over the shared link helper, and
 * tells an OnUpdateResourceCallback about start, per-file progress, stop and errors.
 * updateWatchResource collects the files and sendNext sends the file at index. onAcked moves index
 * on once that file is fully stored, until sendNext finds none left and calls onStop. The callback
 * field marks a running update; it is cleared before onStop or onError, so the callback may start
 * another.
 */
package com.garletro.ranvoo.watch;

import android.bluetooth.BluetoothDevice;

import com.garletro.ranvoo.BluetoothHelper;
import com.jieli.jl_bt_ota.util.FileUtil;
import com.jieli.jl_fatfs.utils.ZipUtil;
import com.jieli.jl_rcsp.interfaces.watch.OnUpdateResourceCallback;
import com.jieli.jl_rcsp.model.device.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The linked watch as the resource update sees it: its info, and a resource package's files sent
 * to it one by one over the upgrade link (BluetoothHelper).
 */
public class WatchManager implements BluetoothHelper.LinkListener {
    private static final int ERROR_NOT_CONNECTED = 4114;
    private static final int ERROR_NO_FILE = 20485;
    private static WatchManager instance;

    private final BluetoothHelper helper;
    // Set while an update runs
    private OnUpdateResourceCallback callback;
    private File root;
    private final List<File> files = new ArrayList<>();
    private String firmwarePath;
    private String address;
    private int index;

    private WatchManager(BluetoothHelper helper) {
        this.helper = helper;
        helper.addLinkListener(this);
    }

    /** One per upgrade link helper, so a new application starts with no update running. */
    public static synchronized WatchManager getInstance() {
        BluetoothHelper helper = BluetoothHelper.getInstance();
        // When the helper singleton has been replaced, a fresh manager registers with the new
        // helper and the old manager's update state is dropped.
        if (instance == null || instance.helper != helper) instance = new WatchManager(helper);
        return instance;
    }

    /** What the linked watch reported, or null while none is linked. */
    public DeviceInfo getDeviceInfo() {
        byte[] info = helper.getInfo();
        // The second info byte is handed to DeviceInfo unchanged.
        return info == null ? null : new DeviceInfo((info[0] & BluetoothHelper.INFO_MANDATORY_UPGRADE) != 0, info[1]);
    }

    /**
     * Unpacks the package into a folder beside it (its name less ".zip", plus "_unzip") and sends
     * each file but a .ufw to the watch; onStop then names that .ufw, which must still be flashed,
     * or null. Does nothing while an update runs, or while the upgrade link sends a file (a
     * firmware upgrade).
     */
    public void updateWatchResource(String zipPath, OnUpdateResourceCallback callback) {
        if (this.callback != null || helper.isSending()) return;
        // Only a trailing lower-case .zip is cut: /sd/res.zip unpacks to /sd/res_unzip, while
        // /sd/res.ZIP goes to /sd/res.ZIP_unzip.
        root = new File(zipPath.replaceAll("\\.zip$", "") + "_unzip");
        files.clear();
        firmwarePath = null;
        try {
            // Emptying the folder first keeps files from an earlier unpack out of this update.
            FileUtil.deleteFile(root);
            ZipUtil.unZipFolder(zipPath, root.getPath());
            collect(root);
        } catch (IOException e) {
            callback.onError(ERROR_NO_FILE, "Cannot unpack " + zipPath + ": " + e.getMessage());
            return;
        }
        // A package holding only a .ufw still starts: onStart gets 0 files, and sendNext at once
        // reports onStop with that firmware path.
        if (files.isEmpty() && firmwarePath == null) {
            callback.onError(ERROR_NO_FILE, "No files in " + zipPath);
        } else if (helper.getDevice() == null) {
            callback.onError(ERROR_NOT_CONNECTED, "Device not connected.");
        } else {
            this.callback = callback;
            index = 0;
            // Kept so that onLinkDown fails the update only when this watch's link drops.
            address = helper.getDevice().getAddress();
            callback.onStart(zipPath, files.size());
            sendNext();
        }
    }

    private void collect(File dir) {
        File[] children = dir.listFiles();
        if (children == null) return;
        // Sorting by path makes the send order, and the .ufw that is chosen, the same on every
        // run; subfolders are walked depth first in that order.
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child);
            } else if (!child.getName().endsWith(".ufw")) {
                files.add(child);
            } else if (firmwarePath == null) {
                firmwarePath = child.getPath();
            }
        }
    }

    private void sendNext() {
        if (index == files.size()) {
            OnUpdateResourceCallback done = callback;
            callback = null;
            done.onStop(firmwarePath);
            return;
        }
        File file = files.get(index);
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            // The name sent is the path below the unpack folder, with forward slashes:
            // res_unzip/font/a.bin is sent as font/a.bin.
            String name = root.toURI().relativize(file.toURI()).getPath();
            helper.sendFile(BluetoothHelper.KIND_RESOURCE, name, data, this::onAcked);
        } catch (IOException e) {
            // One unreadable file ends the whole update through onError.
            fail(ERROR_NO_FILE, "Cannot read " + file + ": " + e.getMessage());
        }
    }

    private void onAcked(int stored, int total, boolean restarting) {
        if (callback == null) return;
        // An empty file reports 100 rather than dividing by zero, and its ack of 0 >= 0 moves
        // straight on; the restarting flag is not used here.
        callback.onProgress(index, files.get(index).getPath(), total == 0 ? 100f : stored * 100f / total);
        if (stored >= total) {
            index++;
            sendNext();
        }
    }

    private void fail(int code, String message) {
        OnUpdateResourceCallback failed = callback;
        callback = null;
        failed.onError(code, message);
    }

    @Override
    public void onLinkUp(BluetoothDevice device) {
    }

    @Override
    public void onLinkDown(BluetoothDevice device) {
        if (callback != null && device.getAddress().equals(address)) {
            fail(ERROR_NOT_CONNECTED, "Link to " + address + " lost.");
        }
    }
}
