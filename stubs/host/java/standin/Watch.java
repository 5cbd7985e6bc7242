// Stand-in for the smart watch, a device on Robolectric's Bluetooth shadows: it advertises,
// takes GATT connections and answers the watch protocol from its own state. Not the watch's
// firmware and not a second app.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.os.Handler;
import android.os.Looper;

import com.belvinor.bluetooth.bean.BleUuids;
import com.belvinor.bluetooth.command.CodecUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public final class Watch {
    /** The characteristic the watch notifies its replies on (any UUID: the app looks for PROPERTY_NOTIFY). */
    static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("5a1e0f02-7c3b-4d2a-9e61-3b8d2c4f7a10");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long ADVERTISE_EVERY_MS = 500;
    private static final long CONNECT_MS = 100;
    private static final long REPLY_MS = 20;
    private static final Map<String, Watch> WATCHES = new LinkedHashMap<>();

    public final BluetoothDevice device;
    public boolean mandatoryUpgrade;
    public int expandMode;
    public boolean doubleBackup = true;
    /** A silent watch advertises but never completes a connection. */
    public boolean silent;
    /** A watch that refuses writes answers each with a failed status and keeps nothing. */
    public boolean refuseWrites;
    public final WatchOta ota;

    private final String name;
    private final String mac;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Link> links = new ArrayList<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private boolean present = true;

    /** Whole frames rebuilt from the app's writes, and the size of every chunk written. */
    public final List<byte[]> frames = new ArrayList<>();
    public final List<Integer> chunkSizes = new ArrayList<>();
    /** Settings as stored: (cmd << 8 | key) to the value bytes the app sent. */
    private final Map<Integer, byte[]> settings = new HashMap<>();
    /** Health records by "yyyy-MM-dd", each kind (the request's type byte) to its value bytes. */
    private final Map<String, Map<Integer, List<byte[]>>> records = new HashMap<>();
    /** Real-time values by type, as sent in the reply. */
    private final Map<Integer, byte[]> realData = new HashMap<>();
    private boolean bound;

    private Watch(String name, String mac) {
        this.name = name;
        this.mac = mac;
        this.device = adapter().getRemoteDevice(mac);
        this.ota = new WatchOta(this);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        main.post(this::advertise);
    }

    public static Watch appear(String name, String mac) {
        Watch watch = new Watch(name, mac);
        WATCHES.put(mac, watch);
        return watch;
    }

    public static Watch byMac(String mac) {
        return WATCHES.get(mac);
    }

    /** Forgets every watch (each test and script starts with none). */
    static void reset() {
        for (Watch watch : WATCHES.values()) {
            watch.present = false;
        }
        WATCHES.clear();
    }

    static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    public String name() {
        return name;
    }

    public String mac() {
        return mac;
    }

    public List<Link> links() {
        return new ArrayList<>(links);
    }

    /** Power off drops every link and stops advertising; power on starts advertising again. */
    public void power(boolean on) {
        if (!on) {
            for (Link link : links()) {
                // The app learns of the drop after the 5 ms hop in Link; a real central notices a
                // powered-off peripheral only when the link supervision timeout runs out.
                link.drop();
            }
        } else if (!present) {
            main.post(this::advertise);
        }
        present = on;
    }

    public Watch restartAs(String newMac, long rebootMs) {
        power(false);
        WATCHES.remove(mac);
        Watch next = new Watch(name, newMac);
        next.present = false;
        next.mandatoryUpgrade = mandatoryUpgrade;
        next.expandMode = expandMode;
        next.doubleBackup = doubleBackup;
        next.settings.putAll(settings);
        next.records.putAll(records);
        next.ota.takeOver(ota);
        WATCHES.put(newMac, next);
        main.postDelayed(() -> next.power(true), rebootMs);
        return next;
    }

    /**
     * Records for one day, as a script line gives them: "date" (yyyy-MM-dd) and any of sleep
     * [[mode, hour, minute]...], steps [[step, calorie, distance]...] (one an hour), heart
     * [[hour, minute, second, bpm]...], oxygen [[h, m, s, value]...], bloodPressure [[h, m, s,
     * high, low]...], sport [{field: value...}...] and swim {field: value..., postures [[posture,
     * strokes]...], laps [...]}, with the field names the app reports. The watch keeps them in
     * its record layouts, kind by the request's type byte.
     */
    public void putRecords(JSONObject spec) throws JSONException {
        String[] ymd = spec.getString("date").split("-");
        byte[] day = {(byte) (Integer.parseInt(ymd[0]) - 2000), (byte) Integer.parseInt(ymd[1]), (byte) Integer.parseInt(ymd[2])};
        Map<Integer, List<byte[]>> kinds = records.computeIfAbsent(spec.getString("date"), d -> new HashMap<>());
        if (spec.has("sleep")) {
            Bytes sleep = new Bytes().put(day);
            for (int[] item : rows(spec.getJSONArray("sleep"))) {
                sleep.bytes(item);
            }
            kinds.put(2, one(sleep));
        }
        if (spec.has("steps")) {
            int[][] hours = rows(spec.getJSONArray("steps"));
            Bytes steps = new Bytes().put(day).bytes(hours.length);
            for (int[] hour : hours) {
                steps.int32(hour[0]).int32(hour[1]).int32(hour[2]);
            }
            kinds.put(3, one(steps));
        }
        if (spec.has("heart")) {
            kinds.put(4, one(timed(day, spec.getJSONArray("heart"))));
        }
        if (spec.has("oxygen")) {
            kinds.put(7, one(timed(day, spec.getJSONArray("oxygen"))));
        }
        if (spec.has("bloodPressure")) {
            kinds.put(13, one(timed(day, spec.getJSONArray("bloodPressure"))));
        }
        if (spec.has("sport")) {
            List<byte[]> sports = new ArrayList<>();
            JSONArray list = spec.getJSONArray("sport");
            for (int i = 0; i < list.length(); i++) {
                JSONObject r = list.getJSONObject(i);
                sports.add(new Bytes().bytes(0xAA, 1, r.optInt("sportType")).put(day)
                        .bytes(r.optInt("hour"), r.optInt("minute"), r.optInt("second"))
                        .int32(r.optInt("duration")).int32(r.optInt("distance")).int32(r.optInt("calorie")).int32(r.optInt("step"))
                        .bytes(r.optInt("maxHeart"), r.optInt("avgHeart"), r.optInt("minHeart"))
                        .int16(r.optInt("maxFrequency")).int16(r.optInt("avgFrequency")).int16(r.optInt("minFrequency"))
                        .int16(r.optInt("maxPace")).int16(r.optInt("avgPace")).int16(r.optInt("minPace"))
                        .int16(r.optInt("startAltitude")).int16(r.optInt("endAltitude"))
                        .int32(r.optInt("gpsNumber")).int16(r.optInt("kmNumber")).int16(r.optInt("stepNumber")).int32(r.optInt("heartNumber"))
                        .out.toByteArray());
            }
            kinds.put(5, sports);
        }
        if (spec.has("swim")) {
            JSONObject r = spec.getJSONObject("swim");
            int[][] postures = rows(r.has("postures") ? r.getJSONArray("postures") : new JSONArray());
            JSONArray laps = r.has("laps") ? r.getJSONArray("laps") : new JSONArray();
            Bytes swim = new Bytes().bytes(r.optInt("swimType")).put(day)
                    .bytes(r.optInt("hour"), r.optInt("minute"), r.optInt("second"))
                    .int32(r.optInt("swimTime")).int32(r.optInt("swimCalorie")).int16(r.optInt("swimLength")).int16(laps.length())
                    .int32(r.optInt("swimSwolf")).int16(r.optInt("swimMaxPace")).int16(r.optInt("swimAvgPace")).int16(r.optInt("swimMinPace"))
                    .bytes(postures.length, 0, 0, 0, 0);
            for (int[] posture : postures) {
                swim.bytes(posture[0]).int16(posture[1]);
            }
            for (int i = 0; i < laps.length(); i++) {
                swim.int32(laps.getInt(i));
            }
            kinds.put(22, one(swim));
        }
    }

    /**
     * Real-time values by type, as a script line gives them: type 2 one byte, type 3 a count and
     * two decimals.
     */
    public void putRealData(JSONObject spec) throws JSONException {
        JSONArray values = spec.getJSONArray("values");
        Bytes value = new Bytes();
        if (spec.getInt("type") == 3) {
            value.int32(values.getInt(0)).int32(Float.floatToIntBits((float) values.getDouble(1)))
                    .int32(Float.floatToIntBits((float) values.getDouble(2)));
        } else {
            value.bytes(values.getInt(0));
        }
        realData.put(spec.getInt("type"), value.out.toByteArray());
    }

    private static Bytes timed(byte[] day, JSONArray items) throws JSONException {
        Bytes out = new Bytes();
        for (int[] item : rows(items)) {
            out.put(day).bytes(item);
        }
        return out;
    }

    private static List<byte[]> one(Bytes bytes) {
        List<byte[]> list = new ArrayList<>();
        list.add(bytes.out.toByteArray());
        return list;
    }

    private static int[][] rows(JSONArray items) throws JSONException {
        int[][] rows = new int[items.length()][];
        for (int i = 0; i < items.length(); i++) {
            JSONArray row = items.getJSONArray(i);
            rows[i] = new int[row.length()];
            for (int j = 0; j < row.length(); j++) {
                rows[i][j] = row.getInt(j);
            }
        }
        return rows;
    }

    /** Big-endian record writer. */
    private static final class Bytes {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bytes put(byte[] bytes) {
            out.write(bytes, 0, bytes.length);
            return this;
        }

        Bytes bytes(int... values) {
            for (int value : values) {
                out.write(value);
            }
            return this;
        }

        Bytes int16(int value) {
            return bytes(value >> 8, value);
        }

        Bytes int32(int value) {
            return bytes(value >> 24, value >> 16, value >> 8, value);
        }
    }

    /** The watch sends a frame of its own, such as a music key (13/4..7), on every link. */
    public void send(int cmd, int key, byte[] value) {
        for (Link link : links()) {
            reply(link, cmd, key, value);
        }
    }

    /**
     * While the phone scans, each watch advertises: flags, its name, and the watch service UUID
     * in a complete list of 128-bit UUIDs.
     */
    private void advertise() {
        if (!present) {
            return;
        }
        byte[] nameBytes = name == null ? new byte[0] : name.getBytes(StandardCharsets.UTF_8);
        // Legacy BLE advertising allows 31 bytes of data; here a name over 8 bytes (3 + 18 + 2 + 8
        // = 31) makes the record longer, with no scan response used.
        ByteBuffer record = ByteBuffer.allocate(3 + 18 + 2 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{2, 0x01, 0x06});
        record.put((byte) 17).put((byte) 0x07);
        record.putLong(BleUuids.SERVICE_UUID.getLeastSignificantBits()).putLong(BleUuids.SERVICE_UUID.getMostSignificantBits());
        record.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
            if (callback != null) {
                // RSSI is fixed at -60 dBm here; a real scan reports a strength measured for each
                // advertisement.
                callback.onLeScan(device, -60, record.array());
            }
        }
        main.postDelayed(this::advertise, ADVERTISE_EVERY_MS);
    }

    private void onNewGatt(BluetoothGatt gatt) {
        Link link = new Link(this, gatt);
        BluetoothGattService service = new BluetoothGattService(BleUuids.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleUuids.WRITE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        link.addService(service);
        link.addService(ota.newService());
        main.postDelayed(() -> {
            // A silent watch never answers and the app gets no callback at all here; on Android a
            // direct connection attempt that is never answered ends with a failing status after
            // the stack's own timeout.
            if (present && !silent) {
                links.add(link);
                link.connect();
            }
        }, CONNECT_MS);
    }

    void linkDown(Link link) {
        links.remove(link);
        ota.onLinkDown(link);
    }

    void onWrite(Link link, UUID characteristic, byte[] value) {
        if (!BleUuids.WRITE_CHARACTERISTIC_UUID.equals(characteristic)) {
            ota.onWrite(link, characteristic, value);
            return;
        }
        chunkSizes.add(value.length);
        pending.write(value, 0, value.length);
        byte[] all = pending.toByteArray();
        int start = 0;
        while (all.length - start >= 8) {
            int length = 8 + ((all[start + 2] & 0xFF) << 8 | all[start + 3] & 0xFF);
            if (all.length - start < length) {
                break;
            }
            byte[] frame = Arrays.copyOfRange(all, start, start + length);
            start += length;
            frames.add(frame);
            main.postDelayed(() -> answer(link, frame), REPLY_MS);
        }
        pending.reset();
        pending.write(all, start, all.length - start);
    }

    /**
     * A frame is CommandBuilder's header [0xCB, version, length (2), CRC (2), command (2)] and a
     * packet [cmd, 0, key, length (2), value...]. A bad header or CRC gets no answer.
     */
    private void answer(Link link, byte[] frame) {
        byte[] packet = Arrays.copyOfRange(frame, 8, frame.length);
        int crc = (frame[4] & 0xFF) << 8 | frame[5] & 0xFF;
        if ((frame[0] & 0xFF) != 0xCB || packet.length < 5 || crc != CodecUtils.crc8(packet)) {
            return;
        }
        int cmd = packet[0] & 0xFF;
        int key = packet[2] & 0xFF;
        byte[] value = Arrays.copyOfRange(packet, 5, packet.length);
        switch (cmd << 8 | key) {
            case 0x0112:
                reply(link, 1, 0x13, firmwareInfo());
                return;
            case 0x0110:
                reply(link, 1, 0x11, new byte[]{1});
                return;
            case 0x022E:
                reply(link, 2, 0x2F, configuration());
                return;
            case 0x0221:
                // Alarms are taken with a bare frame: the app reads key 0x21 as data bytes.
                settings.put(cmd << 8 | key, value);
                reply(link, -1, 0, null);
                return;
            case 0x0CC7:
                settings.clear();
                bound = false;
                reply(link, cmd, key, new byte[0]);
                return;
            case 0x0444:
            case 0x0442:
                bound = key == 0x44;
                reply(link, 4, key + 1, new byte[]{1});
                return;
            case 0x1420:
                reply(link, 0x14, 0x21, value);
                return;
            case 0x0AA0:
                healthRecords(link, value);
                return;
            case 0x0AB0:
                byte[] real = realData.get(value[0] & 0xFF);
                reply(link, 10, 0xB0 + (value[0] & 0xFF), real == null ? new byte[0] : real);
                return;
            default:
                settings.put(cmd << 8 | key, value);
                reply(link, cmd, key, cmd == 4 && key == 0x46 ? value : new byte[0]);
        }
    }

    private void healthRecords(Link link, byte[] request) {
        int type = request[0] & 0xFF;
        String date = String.format("20%02d-%02d-%02d", request[1] & 0xFF, request[2] & 0xFF, request[3] & 0xFF);
        List<byte[]> values = records.getOrDefault(date, new HashMap<>()).get(type);
        if (values == null || values.isEmpty()) {
            reply(link, 10, 0xA0 + type, new byte[0]);
            return;
        }
        for (byte[] value : values) {
            reply(link, 10, 0xA0 + type, value);
        }
    }

    /** Name (10 bytes), unread count, MAC, session key (3), firmware major.minor, page version (3). */
    private byte[] firmwareInfo() {
        ByteBuffer info = ByteBuffer.allocate(25);
        info.put(Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), 10));
        info.put((byte) 0);
        for (String octet : mac.split(":")) {
            info.put((byte) Integer.parseInt(octet, 16));
        }
        info.put(new byte[]{0, 0, 1, 2, 3, 1, 0, 4});
        return info.array();
    }

    /**
     * The settings as the watch holds them, in its configuration layout: alarms (25), sedentary
     * (8), user (8), bound flag, do-not-disturb (5), heart monitor (6), display (4), drink water
     * (8), reserved (2), step goal (4), gesture (3); multi-byte numbers big-endian, where the app
     * wrote them little-endian.
     */
    private byte[] configuration() {
        ByteBuffer config = ByteBuffer.allocate(74);
        config.put(setting(0x0221, 25));
        byte[] sit = setting(0x0225, 8);
        config.put(sit, 0, 4).put(sit[5]).put(sit[4]).put(sit[7]).put(sit[6]);
        byte[] user = setting(0x0223, 8);
        config.put(user, 0, 4).put(user[7]).put(user[6]).put(user[5]).put(user[4]);
        config.put((byte) (bound ? 1 : 0));
        config.put(setting(0x022A, 5));
        config.put(setting(0x022C, 6));
        config.put(setting(0x0227, 4));
        byte[] drink = setting(0x0228, 8);
        config.put(drink, 0, 6).put(drink[7]).put(drink[6]);
        config.put(new byte[2]);
        byte[] goal = setting(0x0222, 4);
        config.put(goal[3]).put(goal[2]).put(goal[1]).put(goal[0]);
        config.put(setting(0x044A, 3));
        return config.array();
    }

    private byte[] setting(int id, int length) {
        byte[] value = settings.get(id);
        return Arrays.copyOf(value == null ? new byte[0] : value, length);
    }

    /**
     * Sends [header][cmd, 0, key, length, value] in notifications no longer than the link's MTU;
     * cmd -1 sends the bare header.
     */
    private void reply(Link link, int cmd, int key, byte[] value) {
        byte[] packet = new byte[0];
        if (cmd >= 0) {
            packet = new byte[5 + value.length];
            packet[0] = (byte) cmd;
            packet[2] = (byte) key;
            packet[3] = (byte) (value.length >> 8);
            packet[4] = (byte) value.length;
            System.arraycopy(value, 0, packet, 5, value.length);
        }
        int crc = packet.length == 0 ? 0 : CodecUtils.crc8(packet);
        byte[] frame = new byte[8 + packet.length];
        frame[0] = (byte) 0xCB;
        frame[1] = 0x20;
        frame[2] = (byte) (packet.length >> 8);
        frame[3] = (byte) packet.length;
        frame[4] = (byte) (crc >> 8);
        frame[5] = (byte) crc;
        System.arraycopy(packet, 0, frame, 8, packet.length);
        for (int start = 0; start < frame.length; start += link.mtu()) {
            link.notify(BleUuids.SERVICE_UUID, NOTIFY_CHARACTERISTIC_UUID,
                    Arrays.copyOfRange(frame, start, Math.min(frame.length, start + link.mtu())));
        }
    }
}
