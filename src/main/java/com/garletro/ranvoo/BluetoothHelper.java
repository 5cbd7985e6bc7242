/*
 * Runs the firmware upgrade protocol over GATT links of its own, one Link per device address. A
 * link goes through connectGatt, service discovery, enabling the OTA notify characteristic, an MTU
 * request and then OP_GET_INFO; the watch's OP_INFO makes it ready and current, and LinkListeners
 * hear onLinkUp. sendFile then writes BEGIN on the current link, and each ACK the watch sends
 * chooses the next block, until the whole file is stored or the watch says it is restarting. All
 * link state is touched on the main looper: GATT callbacks post there and are dropped once their
 * link is replaced or down, and writes are queued so that only one is outstanding at a time.
 */
package com.garletro.ranvoo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jieli.bluetooth_connect.bean.ble.BleScanMessage;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The upgrade link: GATT links of its own (beside the watch link library's) to the watch's OTA
 * service. A link is ready once the watch has answered OP_GET_INFO; the last link that got ready is
 * the current one, which the OTA and watch managers use. Frames both ways are
 * [op, seq, len, data...]: seq counts the app's frames on a link (a reply carries the seq of the
 * frame it answers), len is the length of data.
 */
public class BluetoothHelper {
    public static final UUID OTA_SERVICE_UUID = UUID.fromString("6e0a1f00-3c5d-4b7e-8a21-9f4c2d7b5e10");
    public static final UUID OTA_WRITE_UUID = UUID.fromString("6e0a1f01-3c5d-4b7e-8a21-9f4c2d7b5e10");
    public static final UUID OTA_NOTIFY_UUID = UUID.fromString("6e0a1f02-3c5d-4b7e-8a21-9f4c2d7b5e10");
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it turns on the watch's notifications.
     */
    public static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // App to watch: GET_INFO (no data); BEGIN [kind, total size (4 bytes, big-endian), name (UTF-8)];
    // DATA (the next bytes of the file); COMMIT (no data: the bytes since BEGIN or the last COMMIT
    // form a block to write). Watch to app: INFO [INFO_ flags, expand mode]; ACK, for BEGIN and
    // COMMIT, [bytes of the file the watch holds (4 bytes, big-endian), ACK_ flags].
    public static final int OP_GET_INFO = 0x01, OP_BEGIN = 0x02, OP_DATA = 0x03, OP_COMMIT = 0x04;
    public static final int OP_INFO = 0x81, OP_ACK = 0x84;
    public static final int INFO_DOUBLE_BACKUP = 1, INFO_MANDATORY_UPGRADE = 2;
    /** The watch restarts, under its address plus one, before it takes the rest. */
    public static final int ACK_RESTARTING = 1;
    /**
     * sendFile's kind argument, written as BEGIN's first byte.
     */
    public static final int KIND_FIRMWARE = 0, KIND_RESOURCE = 1;
    /** Bytes of one block: the app commits a block, then waits for the watch's ACK. */
    public static final int BLOCK_SIZE = 1024;
    /**
     * Requested once notifications are on; at 247 a write carries 244 bytes and a frame carries
     * 241 bytes of data.
     */
    private static final int REQUEST_MTU = 247;

    /** Hears links get ready, and ready links go down. */
    public interface LinkListener {
        void onLinkUp(BluetoothDevice device);

        void onLinkDown(BluetoothDevice device);
    }

    /** Hears the watch acknowledge a file sent with sendFile. */
    public interface TransferListener {
        void onAcked(int stored, int total, boolean restarting);
    }

    private static BluetoothHelper instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The latest Link for each address. A Link whose entry has been replaced ignores its own
     * callbacks, and a Link that went down stays here with status 0.
     */
    private final Map<String, Link> links = new HashMap<>();
    private final List<LinkListener> linkListeners = new ArrayList<>();
    private BluetoothEventListener eventListener;
    /**
     * down() clears it only while it still points at that link, so an older link going down leaves
     * a newer current link in place.
     */
    private Link current;
    /**
     * Checked at delivery too, so results posted just before a stop are dropped.
     */
    private boolean scanning;

    /**
     * Runs on the adapter's callback thread, so it only posts; the scanning check happens on the
     * main looper at delivery. Only the device and a newly made BleScanMessage are passed on; rssi
     * and scanRecord are not used.
     */
    private final BluetoothAdapter.LeScanCallback scanCallback = (device, rssi, scanRecord) -> handler.post(() -> {
        if (scanning && eventListener != null) eventListener.onBtDiscovery(device, new BleScanMessage());
    });

    private BluetoothHelper(Context context) {
        this.context = context;
    }

    /**
     * One helper per application, so a new application starts without links.
     */
    public static synchronized BluetoothHelper getInstance() {
        Context app = MainActivity.getMain().getApplicationContext();
        // A different application context, such as a fresh application, gets a new helper with no
        // links and no listeners.
        if (instance == null || instance.context != app) instance = new BluetoothHelper(app);
        return instance;
    }

    public void registerEventListener(BluetoothEventListener listener) {
        eventListener = listener;
    }

    public void addLinkListener(LinkListener listener) {
        linkListeners.add(listener);
    }

    /**
     * Opens a link to device, unless one is ready; a link still connecting is given up for a new one.
     */
    public void connectDevice(BluetoothDevice device) {
        Link old = links.get(device.getAddress());
        // A ready link is kept, so calling again for a connected watch changes nothing.
        if (old != null && old.status == 2) return;
        // The old gatt is closed before its entry is replaced, and callbacks it had already posted
        // fail onMain's identity check.
        if (old != null && old.gatt != null) old.gatt.close();
        Link link = new Link(device);
        links.put(device.getAddress(), link);
        // autoConnect false makes a direct connection attempt, and TRANSPORT_LE forces the LE
        // transport.
        link.gatt = device.connectGatt(context, false, link, BluetoothDevice.TRANSPORT_LE);
    }

    /**
     * 0 disconnected, 1 connecting, 2 connected (ready) for that device.
     */
    public int getConnectionStatus(BluetoothDevice device) {
        Link link = links.get(device.getAddress());
        // A downed link reads 0, like an unknown device; a new link reads 1 from the moment
        // connectDevice makes it.
        return link == null ? 0 : link.status;
    }

    /** The watch of the current link, or null. */
    public BluetoothDevice getDevice() {
        return current == null ? null : current.device;
    }

    /** The current link's OP_INFO data, or null. */
    public byte[] getInfo() {
        return current == null ? null : current.info;
    }

    /** Whether the current link is sending a file. */
    public boolean isSending() {
        return current != null && current.sending != null;
    }

    /**
     * Sends data as one file over the current link: BEGIN, then from the offset each ACK names a
     * block of DATA frames closed by COMMIT, until the watch holds it all or restarts.
     */
    public void sendFile(int kind, String name, byte[] data, TransferListener listener) {
        Link link = current;
        // Needs a current link, otherwise this throws NullPointerException. A file already being
        // sent is replaced, and its listener is never called again.
        link.sending = data;
        link.listener = listener;
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        // The name is cut so that kind, size and name fit in one frame: with frameData 241 at most
        // 236 name bytes remain, with the default 17 at most 12.
        int nameLength = Math.min(nameBytes.length, link.frameData() - 5);
        // ByteBuffer is big-endian by default, which gives the size the byte order the protocol
        // uses. Nothing more goes out until the watch ACKs BEGIN, and the offset in that ACK
        // chooses the first block, so a watch that already holds part of the file resumes from
        // there.
        link.write(OP_BEGIN, ByteBuffer.allocate(5 + nameLength).put((byte) kind).putInt(data.length)
                .put(nameBytes, 0, nameLength).array());
    }

    /**
     * Starts or stops the link's own LE scan; what it finds goes to the BluetoothEventListener.
     */
    public void scanForWatch(boolean on) {
        // A request for the state already in effect returns at once, so the adapter is never asked
        // to start or stop twice.
        if (on == scanning) return;
        scanning = on;
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (on) {
            adapter.startLeScan(scanCallback);
        } else {
            adapter.stopLeScan(scanCallback);
        }
    }

    /**
     * One GATT link to one watch. Its callbacks are handled on the main looper, and only while it is
     * up and the device's latest link.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothDevice device;
        /**
         * Frames made by write() that wait for pump(); down() empties it.
         */
        final ArrayDeque<byte[]> queue = new ArrayDeque<>();
        BluetoothGatt gatt;
        /**
         * 1 until the first OP_INFO, then 2; 0 once down, after which onMain drops every callback
         * of this link.
         */
        int status = 1;
        // Bytes one write carries: the ATT MTU less 3
        int payload = 20;
        /**
         * Incremented for each frame and sent as one byte, so it wraps from 255 to 0.
         */
        int seq;
        /**
         * True while a writeCharacteristic is outstanding; onCharacteristicWrite sets it back to
         * false.
         */
        boolean writing;
        /**
         * Replaced by every OP_INFO, not only the first.
         */
        byte[] info;
        /**
         * The file being sent; its length is the total that ACKs are compared with, and it is null
         * when no file is being sent.
         */
        byte[] sending;
        TransferListener listener;

        Link(BluetoothDevice device) {
            this.device = device;
        }

        private void onMain(Runnable r) {
            handler.post(() -> {
                // The check runs on the main looper at delivery, so work posted before the link
                // was replaced or went down is still dropped.
                if (links.get(device.getAddress()) == this && status != 0) r.run();
            });
        }

        int frameData() {
            // Data bytes one frame carries: the write payload less the 3-byte frame header, capped
            // at 255 because len is a single byte. MTU 247 gives 244 - 3 = 241; the default
            // payload of 20 gives 17.
            return Math.min(255, payload - 3);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int s, int newState) {
            onMain(() -> {
                // Any state other than connected, a failed connect included, takes the link down;
                // a connected state with an error status does nothing, and the link stays
                // connecting.
                if (newState != BluetoothProfile.STATE_CONNECTED) {
                    down();
                } else if (s == BluetoothGatt.GATT_SUCCESS) {
                    g.discoverServices();
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int s) {
            onMain(() -> {
                // A missing OTA service or a missing notify characteristic both count as not
                // upgradable; the callback of the disconnect then takes the link down.
                BluetoothGattService service = g.getService(OTA_SERVICE_UUID);
                BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(OTA_NOTIFY_UUID);
                if (notify == null) {
                    // Not a watch this link can upgrade
                    g.disconnect();
                    return;
                }
                g.setCharacteristicNotification(notify, true);
                BluetoothGattDescriptor ccc = notify.getDescriptor(CCC_DESCRIPTOR_UUID);
                ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // Completion arrives in onDescriptorWrite, which moves on to the MTU step; no
                // other write is issued before then.
                g.writeDescriptor(ccc);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int s) {
            onMain(() -> {
                // If the stack refuses the MTU request, GET_INFO goes out at once with the default
                // 20-byte payload; otherwise it waits for onMtuChanged.
                if (!g.requestMtu(REQUEST_MTU)) write(OP_GET_INFO, new byte[0]);
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int s) {
            onMain(() -> {
                // A failed change falls back to the 23-byte default MTU, so payload becomes 20
                // again; a successful 247 gives 244.
                payload = (s == BluetoothGatt.GATT_SUCCESS ? mtu : 23) - 3;
                // Only a link that isn't ready yet asks for INFO, so a later MTU change on a ready
                // link sends no second GET_INFO.
                if (status == 1) write(OP_GET_INFO, new byte[0]);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int s) {
            onMain(() -> {
                // The write finished, successfully or not, so the next queued frame may go; this
                // keeps one write outstanding at a time.
                writing = false;
                pump();
            });
        }

        // Newer stacks call the overload with the value, which calls this one
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Copied on the callback thread before posting, so the handler works on this
            // notification's bytes even if a later one has replaced the characteristic's value by
            // then.
            byte[] frame = characteristic.getValue().clone();
            if (OTA_NOTIFY_UUID.equals(characteristic.getUuid())) onMain(() -> receive(frame));
        }

        private void receive(byte[] frame) {
            // Drops a frame shorter than its 3 header bytes plus the len it states; any bytes
            // beyond that length are ignored.
            if (frame.length < 3 + (frame[2] & 0xFF)) return;
            byte[] data = Arrays.copyOfRange(frame, 3, 3 + (frame[2] & 0xFF));
            int op = frame[0] & 0xFF;
            // An INFO needs at least its flags byte and its expand-mode byte; a shorter one is
            // ignored.
            if (op == OP_INFO && data.length >= 2) {
                info = data;
                // Only the first INFO makes the link ready and current and calls the listeners;
                // the list is copied so a listener can add listeners while it is being called.
                if (status == 1) {
                    status = 2;
                    current = this;
                    for (LinkListener l : new ArrayList<>(linkListeners)) l.onLinkUp(device);
                }
            } else if (op == OP_ACK && data.length >= 5 && listener != null) {
                TransferListener l = listener;
                // Bytes 0-3 hold the watch's stored count, big-endian; byte 4 holds the ACK_
                // flags.
                int stored = ByteBuffer.wrap(data).getInt();
                int total = sending.length;
                boolean restarting = (data[4] & ACK_RESTARTING) != 0;
                // Example with a 2500-byte file: ACK 0 sends bytes 0-1023, ACK 1024 sends
                // 1024-2047, ACK 2048 sends 2048-2499, and ACK 2500 ends the transfer. A
                // restarting flag ends it at any offset.
                boolean more = !restarting && stored < total;
                // Cleared before onAcked runs, so isSending() is already false inside the callback
                // and the callback may start the next file.
                if (!more) {
                    sending = null;
                    listener = null;
                }
                l.onAcked(stored, total, restarting);
                // The comparison fails when the callback started another file or the link went
                // down meanwhile, so no block of the old file follows.
                if (more && listener == l) sendBlock(stored);
            }
        }

        private void sendBlock(int from) {
            // A block stops at the end of the file, so the last block may be shorter than
            // BLOCK_SIZE.
            int end = Math.min(from + BLOCK_SIZE, sending.length);
            // Each DATA frame takes frameData bytes and the last one takes what is left of the
            // block; at 241, a full 1024-byte block is four frames of 241 and one of 60, followed
            // by COMMIT.
            for (int i = from; i < end; i += frameData()) {
                write(OP_DATA, Arrays.copyOfRange(sending, i, Math.min(i + frameData(), end)));
            }
            write(OP_COMMIT, new byte[0]);
        }

        void write(int op, byte[] data) {
            byte[] frame = new byte[3 + data.length];
            frame[0] = (byte) op;
            // seq++ yields the old value, so the first frame on a link carries 0.
            frame[1] = (byte) seq++;
            // Fits in one byte because callers keep data within frameData, which is at most 255.
            frame[2] = (byte) data.length;
            System.arraycopy(data, 0, frame, 3, data.length);
            // Queued even while a write is outstanding; pump sends it when its turn comes.
            queue.add(frame);
            pump();
        }

        // Writes the next frame once the write before it is done; a refused write drops the link
        private void pump() {
            if (writing || queue.isEmpty()) return;
            BluetoothGattCharacteristic characteristic = gatt.getService(OTA_SERVICE_UUID).getCharacteristic(OTA_WRITE_UUID);
            // WRITE_TYPE_DEFAULT is a write with response, so onCharacteristicWrite arrives only
            // after the watch has acknowledged the write.
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            characteristic.setValue(queue.poll());
            // writeCharacteristic returns false when the stack won't take the write, for example
            // while another GATT operation is still pending.
            writing = gatt.writeCharacteristic(characteristic);
            // A refused write is not retried: the link disconnects and goes down at once, and a
            // file transfer in progress ends without an ACK.
            if (!writing) {
                gatt.disconnect();
                down();
            }
        }

        private void down() {
            // Taken before status is cleared, so only a link that was ready reports onLinkDown and
            // a failed connect stays silent.
            boolean wasReady = status == 2;
            status = 0;
            queue.clear();
            sending = null;
            listener = null;
            // close() releases the gatt client, and with status 0 any callbacks still posted are
            // dropped by onMain.
            gatt.close();
            // Another link may already be current; it is left in place.
            if (current == this) current = null;
            if (wasReady) {
                for (LinkListener l : new ArrayList<>(linkListeners)) l.onLinkDown(device);
            }
        }
    }
}
