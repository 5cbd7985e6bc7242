// Stand-in for the watch's end of the upgrade link (BluetoothHelper's OTA service); not the watch's firmware.
package standin;

import static com.garletro.ranvoo.BluetoothHelper.*;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Answers OP_GET_INFO from the watch's flags, writes each committed block to flash after a delay
 * and acknowledges it, and keeps the files it got. Without double backup the watch restarts under
 * its address plus one once half the firmware is written.
 */
public class WatchOta {
    /**
     * Flash write time per KB: a ~40 KB upgrade then takes over 8 s, so it still runs when
     * MainActivity checks the link 6 s after connecting (and would start a finished one again).
     */
    static final long FLASH_MS_PER_KB = 200;
    static final long REBOOT_MS = 1500;

    private final Watch watch;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    private final Map<String, byte[]> resources = new LinkedHashMap<>();
    // The file being received, what is written of it, and the open block
    private int kind = -1;
    private String name;
    private int total;
    private ByteArrayOutputStream stored = new ByteArrayOutputStream();
    private final ByteArrayOutputStream block = new ByteArrayOutputStream();
    private boolean restarted;

    public WatchOta(Watch watch) {
        this.watch = watch;
    }

    /** The firmware bytes written to flash so far. */
    public byte[] firmware() {
        return firmware.toByteArray();
    }

    /** The resource files received whole, by their name in the package. */
    public Map<String, byte[]> resources() {
        return resources;
    }

    public BluetoothGattService newService() {
        BluetoothGattService service = new BluetoothGattService(OTA_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(OTA_WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(OTA_NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        return service;
    }

    public void onWrite(Link link, UUID characteristic, byte[] value) {
        if (!OTA_WRITE_UUID.equals(characteristic) || value.length < 3) return;
        // Frame [op, seq, len, data (len bytes)]; ops and data layouts as BluetoothHelper's OP_ constants say
        int op = value[0] & 0xFF;
        int seq = value[1] & 0xFF;
        byte[] data = Arrays.copyOfRange(value, 3, Math.min(value.length, 3 + (value[2] & 0xFF)));
        if (op == OP_GET_INFO) {
            int flags = (watch.doubleBackup ? INFO_DOUBLE_BACKUP : 0) | (watch.mandatoryUpgrade ? INFO_MANDATORY_UPGRADE : 0);
            reply(link, OP_INFO, seq, new byte[]{(byte) flags, (byte) watch.expandMode});
        } else if (op == OP_BEGIN) {
            begin(data[0], ByteBuffer.wrap(data, 1, 4).getInt(), new String(data, 5, data.length - 5, StandardCharsets.UTF_8));
            reply(link, OP_ACK, seq, ack(0));
        } else if (op == OP_DATA) {
            block.write(data, 0, data.length);
        } else if (op == OP_COMMIT) {
            byte[] written = block.toByteArray();
            block.reset();
            main.postDelayed(() -> commit(link, seq, written), Math.max(1, written.length * FLASH_MS_PER_KB / 1024));
        }
    }

    // A new file, or the same firmware again after a restart: then what is written stays
    private void begin(int kind, int total, String name) {
        boolean resume = kind == KIND_FIRMWARE && this.kind == kind && total == this.total && name.equals(this.name);
        this.kind = kind;
        this.total = total;
        this.name = name;
        block.reset();
        if (!resume && kind == KIND_FIRMWARE) {
            firmware.reset();
            stored = firmware;
            restarted = false;
        } else if (!resume) {
            stored = new ByteArrayOutputStream();
            if (total == 0) resources.put(name, new byte[0]);
        }
    }

    private void commit(Link link, int seq, byte[] written) {
        if (stored.size() + written.length <= total) stored.write(written, 0, written.length);
        if (kind == KIND_RESOURCE && stored.size() == total) resources.put(name, stored.toByteArray());
        boolean restart = kind == KIND_FIRMWARE && !watch.doubleBackup && !restarted
                && stored.size() * 2 >= total && stored.size() < total;
        if (!link.isUp()) return;
        reply(link, OP_ACK, seq, ack(restart ? ACK_RESTARTING : 0));
        if (restart) {
            restarted = true;
            String next = watch.mac().substring(0, 15) + String.format("%02X", (Integer.parseInt(watch.mac().substring(15), 16) + 1) & 0xFF);
            main.postDelayed(() -> watch.restartAs(next, REBOOT_MS), 100);
        }
    }

    private byte[] ack(int flags) {
        return ByteBuffer.allocate(5).putInt(stored.size()).put((byte) flags).array();
    }

    private void reply(Link link, int op, int seq, byte[] data) {
        byte[] frame = new byte[3 + data.length];
        frame[0] = (byte) op;
        frame[1] = (byte) seq;
        frame[2] = (byte) data.length;
        System.arraycopy(data, 0, frame, 3, data.length);
        link.notify(OTA_SERVICE_UUID, OTA_NOTIFY_UUID, frame);
    }

    public void onLinkDown(Link link) {
        // A block not yet committed is lost with the link
        block.reset();
    }

    public void takeOver(WatchOta from) {
        firmware.write(from.firmware.toByteArray(), 0, from.firmware.size());
        resources.putAll(from.resources);
        kind = from.kind;
        name = from.name;
        total = from.total;
        stored = kind == KIND_FIRMWARE ? firmware : new ByteArrayOutputStream();
        restarted = from.restarted;
    }
}
