// Stand-in for the Flutter engine's Dart side: it listens on "flutter_ece/event" and calls
// "flutter_ece/method", doing Flutter's part and no more. Not the app's Dart code.
package standin;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.belvinor.bluetooth.command.CodecUtils;
import com.belvinor.bluetooth.utils.HexUtil;
import com.garletro.ranvoo.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android starts MainActivity with the phone's Bluetooth on and the permissions granted; this
 * side then drives it as Flutter would. Values cross the channels converted as Flutter's standard
 * codec does (maps, lists, numbers, strings, booleans, byte arrays).
 */
public final class DartSide {
    private static final String METHOD_CHANNEL = "flutter_ece/method";
    private static final String EVENT_CHANNEL = "flutter_ece/event";
    private static final long STEP_MS = 10;

    /** Every event MainActivity sent, in order. */
    public final List<Map<String, Object>> events = new ArrayList<>();
    /** Every method whose call got its success reply, in order; the Dart future completed. */
    public final List<String> replied = new ArrayList<>();
    private final ActivityController<MainActivity> controller;
    private final BinaryMessenger messenger;
    private final PrintStream out;

    private DartSide(PrintStream out) {
        this.out = out;
        Watch.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Watch.adapter().enable();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.listen(EVENT_CHANNEL, null, this::onEvent);
    }

    public static DartSide start() {
        return new DartSide(null);
    }

    /** Starts the app and prints every event, result and error to out as JSON lines. */
    static DartSide start(PrintStream out) {
        return new DartSide(out);
    }

    public MainActivity activity() {
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private void onEvent(Object event) {
        Map<String, Object> copy = (Map<String, Object>) codec(event);
        events.add(copy);
        print("event", copy);
    }

    /**
     * Calls a method; returns its result, null while the handler has not replied. An error reply
     * (the handler threw) is thrown as a RuntimeException with its message.
     */
    public Object call(String method, Object arguments) {
        Object[] reply = new Object[2];
        // A second reply to one call is recorded again here; Flutter throws IllegalStateException
        // for a reply already submitted.
        messenger.invokeMethod(METHOD_CHANNEL, new MethodCall(method, codec(arguments)), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = codec(result);
                replied.add(method);
                print("result", map("method", method, "value", reply[0]));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply[1] = errorMessage;
                print("error", map("method", method, "code", errorCode, "message", errorMessage));
            }

            @Override
            public void notImplemented() {
                error("notImplemented", method, null);
            }
        });
        if (reply[1] != null) {
            throw new RuntimeException((String) reply[1]);
        }
        return reply[0];
    }

    /** Android's main looper and its clock run for ms; background threads get the same real time. */
    public static void waitMs(long ms) {
        for (long done = 0; done < ms; done += STEP_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Closes the app: its activity is paused, stopped and destroyed. */
    public void close() {
        controller.pause().stop().destroy();
    }

    /**
     * Plays a script, one JSON object a line: {"call": method, "args": ...} ({"hex": "..."} is a
     * byte array), {"wait": ms}, {"watch": "appear"|"set"|"records"|"real"|"send"|"power", "mac":
     * ..., ...}, {"bluetooth": "on"|"off"}, {"close": true}, {"mkfile": path, "size": n}. A call
     * whose handler throws prints the error and the script goes on.
     */
    public void play(List<String> lines) throws JSONException, IOException {
        for (String line : lines) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            JSONObject step = new JSONObject(line);
            if (step.has("call")) {
                try {
                    call(step.getString("call"), fromJson(step.opt("args")));
                } catch (RuntimeException e) {
                    // printed as the error reply
                }
            } else if (step.has("wait")) {
                waitMs(step.getLong("wait"));
            } else if (step.has("watch")) {
                watch(step);
            } else if (step.has("bluetooth")) {
                boolean on = "on".equals(step.getString("bluetooth"));
                if (on) {
                    Watch.adapter().enable();
                } else {
                    Watch.adapter().disable();
                }
                // Only the end state is broadcast, without EXTRA_PREVIOUS_STATE; Android first
                // passes through STATE_TURNING_ON or STATE_TURNING_OFF and sends the previous
                // state with every change.
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
            } else if (step.has("close")) {
                close();
            } else if (step.has("mkfile")) {
                byte[] bytes = new byte[step.getInt("size")];
                new Random(bytes.length).nextBytes(bytes);
                try (FileOutputStream file = new FileOutputStream(step.getString("mkfile"))) {
                    file.write(bytes);
                }
            } else {
                throw new IllegalArgumentException("unknown script line: " + line);
            }
        }
    }

    private void watch(JSONObject step) throws JSONException {
        String what = step.getString("watch");
        if ("appear".equals(what)) {
            Watch.appear(step.getString("name"), step.getString("mac"));
            return;
        }
        Watch watch = Watch.byMac(step.getString("mac"));
        switch (what) {
            case "set":
                watch.mandatoryUpgrade = step.optBoolean("mandatoryUpgrade", watch.mandatoryUpgrade);
                watch.expandMode = step.optInt("expandMode", watch.expandMode);
                watch.doubleBackup = step.optBoolean("doubleBackup", watch.doubleBackup);
                watch.silent = step.optBoolean("silent", watch.silent);
                break;
            case "records":
                watch.putRecords(step);
                break;
            case "real":
                watch.putRealData(step);
                break;
            case "send":
                watch.send(step.getInt("cmd"), step.getInt("key"), CodecUtils.hexToBytes(step.optString("hex")));
                break;
            case "power":
                watch.power(step.getBoolean("on"));
                break;
            default:
                throw new IllegalArgumentException("unknown watch line: " + step);
        }
    }

    private void print(String kind, Object value) {
        if (out != null) {
            try {
                out.println(new JSONObject().put(kind, toJson(value)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * What the standard codec carries, copied: null, booleans, numbers (int, long, double),
     * strings, byte arrays, lists and maps; anything else is refused as by Flutter. Object arrays
     * pass as lists here.
     */
    static Object codec(Object value) {
        if (value == null || value instanceof Boolean || value instanceof String || value instanceof Integer
                || value instanceof Long || value instanceof Double) {
            return value;
        }
        if (value instanceof Byte || value instanceof Short) {
            return ((Number) value).intValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        }
        if (value instanceof Object[]) {
            value = java.util.Arrays.asList((Object[]) value);
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(codec(item));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(codec(entry.getKey()), codec(entry.getValue()));
            }
            return map;
        }
        // int[], long[] and double[] also end here, though Flutter's standard codec carries them
        // as typed lists.
        throw new IllegalArgumentException("Unsupported value: " + value);
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            if (object.length() == 1 && object.has("hex")) {
                return CodecUtils.hexToBytes(object.getString("hex"));
            }
            Map<String, Object> map = new java.util.HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(fromJson(((JSONArray) json).get(i)));
            }
            return list;
        }
        if (json instanceof Number && !(json instanceof Double)) {
            long number = ((Number) json).longValue();
            return number == (int) number ? (Object) (int) number : (Object) number;
        }
        return json == JSONObject.NULL ? null : json;
    }

    private static Object toJson(Object value) throws JSONException {
        if (value instanceof byte[]) {
            return new JSONObject().put("hex", HexUtil.encodeHexStr((byte[]) value));
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : new TreeMap<>((Map<?, ?>) value).entrySet()) {
                object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return object;
        }
        return value == null ? JSONObject.NULL : value;
    }
}
