/*
 * Decodes notification frames from a Bluetooth wearable into callbacks on an IReceiveListener, and
 * turns a few of them into media key presses on the phone. A frame enters through the public entry
 * and goes to command_Parse, which unwraps it with CommandBuilder.extractPayload and then branches
 * on the group byte at index 0 and the key byte at index 2. Body fields start at index 5, and most
 * history frames also carry a 16-bit body length in indexes 3 and 4. Each frame leads to at most
 * one listener call, and frames that are too short usually get an empty string. One shared
 * instance holds the reusable records list and the swim state that carries one swim record across
 * several frames; nothing here synchronizes access to them, so frames are expected in arrival
 * order from one caller.
 */
package com.belvinor.bluetooth.command;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import com.belvinor.bluetooth.utils.DateUtils;
import com.belvinor.bluetooth.utils.DebugLog;
import com.belvinor.bluetooth.utils.HexUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 蓝牙指令数据接收解析类,单例模式
 */
public class BluetoothReceiveManager {

    // 唯一实例
    private static BluetoothReceiveManager instance = null;
    /**
     * The three media constants are Android KeyEvent codes that sendMediaKey presses when group 13
     * reports a button pressed on the device.
     */
    public static final int KEY_PLAY_PAUSE = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
    public static final int KEY_NEXT = KeyEvent.KEYCODE_MEDIA_NEXT;
    public static final int KEY_PREVIOUS = KeyEvent.KEYCODE_MEDIA_PREVIOUS;

    /**
     * Scratch list reused by every branch that reports a list: it is filled, handed to the
     * listener, then cleared right after the call returns. The list passed in therefore holds
     * entries only during the callback, and the next frame always starts with it empty.
     */
    private ArrayList<HashMap<String,Object>> records = new ArrayList<HashMap<String, Object>>();

    private StringBuffer receiveBuffer = new StringBuffer();

    private StringBuffer sendBuffer = new StringBuffer();

    private StringBuffer tempBuffer = new StringBuffer();

    private ArrayList<String> stringList = new ArrayList<String>();


    HashMap<String,Object> extraMap = null;


    // 游泳数据可能分多包上传,以下字段记录解析进度
    private boolean swimInProgress = false;
    /**
     * Counts of posture entries and lap values decoded so far for the current swim record. They
     * are compared with the totals read from the first packet (the posture count at byte 34 and
     * the lap count at bytes 22 to 23), and the record is reported only when both pairs match.
     */
    private int swimPostureParsed = 0;
    private int swimPostureTotal = 0;
    private int swimNumberParsed = 0;
    private int swimNumberTotal = 0;
    /**
     * Accumulates the current swim record across packets. A new first packet clears it, and it is
     * this same map object that the listener receives.
     */
    private HashMap<String, Object> swimData = new HashMap<>();

    /**
     * Creates the single instance lazily. The whole check runs under the class lock, so two
     * callers can never build two instances; the inner synchronized block on the same lock simply
     * re-enters it.
     */
    public static BluetoothReceiveManager getInstance() {
        synchronized (BluetoothReceiveManager.class) {
            if (null == instance) {
                synchronized (BluetoothReceiveManager.class) {
                    if (null == instance) {
                        //实例化对象
                        instance = new BluetoothReceiveManager();
                    }
                }
            }
        }
        return instance;
    }


    /**
     * Public entry for incoming frames; it delegates directly to command_Parse. The context is
     * used only by the media key branch, and the listener is called without a null check, so it
     * must be non-null for any frame that decodes.
     */
    public void d2a_command_Parse(Context context, byte[] receBytes, IReceiveListener listener) {
        command_Parse(context, receBytes, listener);
    }

    /**
     * Drops a swim record still arriving in parts, so the next swim packet is read as a first
     * packet; the rest never comes once the link that carried it is down.
     */
    public void resetSwimTransfer() {
        // Only the flag is cleared. The counters and swimData stay as they are until the next -74
        // frame takes the first-packet path, which resets them.
        swimInProgress = false;
    }

    /**
     * 指令解析方法 入口
     */
    @SuppressWarnings("unchecked")
    private void command_Parse(Context context, byte[] receiveData, IReceiveListener listener) {
        // A null from extractPayload means the frame was rejected while unwrapping; it is dropped
        // with no callback.
        byte[] data = CommandBuilder.extractPayload(receiveData);
        if(data == null){
            return;
        }
        if(data.length>3)
            Log.e("REC","cmd="+data[0]+",key="+data[2]+",data="+HexUtil.encodeHexStr(data));
        switch (data[0]) {
            case 1:
            {
                byte key = data[2];
                // Key 17 reports the byte at index 5 as a signed int, so 0xFF arrives as -1;
                // shorter frames get an empty string. Keys other than 17 and 19 in this group
                // produce no callback.
                if (key == 17) {
                    if (data.length >= 6) {
                        byte value = data[5];
                        // Every callback passes the key byte first and true second. The listener
                        // tells replies apart by that key, and true is passed on every path in
                        // this class.
                        listener.onReceive(data[2], true, (int) value);
                    } else {
                        listener.onReceive(data[2], true, "");
                    }
                } else if (key == 19) {
                    // This frame needs 30 bytes because the last field read is at index 29. The
                    // layout is: name 5..14, unread flag 15, MAC 16..21, session key 22..24,
                    // firmware 25..26 and page version 27..29.
                    if (data.length >= 30) {
                        // 提取字节 [5-14] (10 bytes for name)
                        byte[] helperDeviceNameBytes = new byte[10];
                        System.arraycopy(data, 5, helperDeviceNameBytes, 0, 10);
                        // CodecUtils converts the ten name bytes to hex and then to text; nothing
                        // here trims the result.
                        String helperDeviceName = CodecUtils.hexToString(CodecUtils.bytesToHex(helperDeviceNameBytes));

                        // 提取字节 [15]
                        int unreadInfo = data[15]&0xff;

                        // 提取字节 [16-21] (6 bytes for MAC)
                        byte[] macBytes = new byte[6];
                        System.arraycopy(data, 16, macBytes, 0, 6);

                        // 将MAC字节转换为字符串格式，例如 "93:39:0A:01:24:96"
                        String macHexString = CodecUtils.bytesToHex(macBytes);
                        StringBuilder macAddressBuilder = new StringBuilder();
                        // Walks the 12 hex characters two at a time and adds a colon after every
                        // pair except the last. j takes the values 0, 2, ..., 10, and at j = 10
                        // the test 10 < 10 fails, which gives six pairs and five colons.
                        for (int j = 0; j < macHexString.length(); j += 2) {
                            macAddressBuilder.append(macHexString, j, j + 2);
                            if (j < macHexString.length() - 2) {
                                macAddressBuilder.append(":");
                            }
                        }
                        String macAddress = macAddressBuilder.toString();

                        // 提取字节 [22-24]
                        int sessionKey = (data[22]&0xff) << 16 | (data[23]&0xff) << 8 | (data[24]&0xff);

                        // 提取字节 [25-26] (Firmware Version Major, Firmware Version Minor)
                        String firmwareVersionMajor = data[25] + "." + data[26];

                        // 提取字节 [27-29] (Page Version 1, Page Version 2, Page Version 3)
                        String pageVersion1 = data[27] + "." + data[28] + "." + data[29];


                        // This overload receives the six decoded fields; frames under 30 bytes get
                        // the empty-string form instead.
                        listener.onReceive(data[2], true,
                                helperDeviceName,
                                unreadInfo,
                                macAddress,
                                sessionKey,
                                firmwareVersionMajor,
                                pageVersion1
                        );
                    } else {
                        listener.onReceive(data[2], true,"");
                    }
                }
                return;
            }

            case 2:
            {
                // Key 47 is the full settings frame. It needs at least 79 bytes, because the fixed
                // blocks end with the gesture bytes at 76..78. Any bytes beyond that decide which
                // optional maps are filled, and so which onReceive overload is called.
                if (data[2] == 47 && data.length >= 79) {
                    byte[] alarmBytes = new byte[25];
                    byte[] longSitBytes = new byte[8];
                    byte[] userBytes = new byte[8];
                    byte[] flagBytes = new byte[1];
                    byte[] disturbBytes = new byte[5];
                    byte[] intervalBytes = new byte[6];
                    byte[] displayBytes = new byte[4];
                    byte[] repeatIntervalBytes = new byte[8];
                    byte[] reservedBytes = new byte[2];
                    byte[] valueBytes = new byte[4];
                    byte[] gestureBytes = new byte[3];
                    byte[] minsBytes = new byte[1];
                    byte[] spTimeBytes = new byte[6];
                    // Fixed block layout by payload index: alarms 5..29, long-sit 30..37, user
                    // 38..45, flag 46, do-not-disturb 47..51, interval 52..57, display 58..61,
                    // repeat interval 62..69, two unread bytes 70..71, value 72..75, gesture
                    // 76..78.
                    System.arraycopy(data, 5, alarmBytes, 0, 25);
                    System.arraycopy(data, 30, longSitBytes, 0, 8);
                    System.arraycopy(data, 38, userBytes, 0, 8);
                    System.arraycopy(data, 46, flagBytes, 0, 1);
                    System.arraycopy(data, 47, disturbBytes, 0, 5);
                    System.arraycopy(data, 52, intervalBytes, 0, 6);
                    System.arraycopy(data, 58, displayBytes, 0, 4);
                    System.arraycopy(data, 62, repeatIntervalBytes, 0, 8);
                    System.arraycopy(data, 70, reservedBytes, 0, 2);
                    System.arraycopy(data, 72, valueBytes, 0, 4);
                    System.arraycopy(data, 76, gestureBytes, 0, 3);
                    HashMap<String, Object> minsMap = new HashMap<>();
                    // Any byte past index 78 is read as the minutes value, so an 80-byte frame
                    // fills only minsMap.
                    if (data.length > 79) {
                        System.arraycopy(data, 79, minsBytes, 0, 1);
                        minsMap.put("mins", minsBytes[0] & 0xff);
                    }
                    HashMap<String, Object> spMap = new HashMap<>();
                    // The six time bytes sit at the end of the frame: 81..86 for 87 bytes and
                    // 80..85 for 86 bytes. Both lengths also fill minsMap from index 79, so both
                    // maps are set. Any other length above 79 leaves spMap empty.
                    if (data.length == 87) {
                        System.arraycopy(data, 81, spTimeBytes, 0, 6);
                        spMap.put("spStartHour", spTimeBytes[0] & 0xff);
                        spMap.put("spStartMin", spTimeBytes[1] & 0xff);
                        spMap.put("spStartSec", spTimeBytes[2] & 0xff);
                        spMap.put("spEndHour", spTimeBytes[3] & 0xff);
                        spMap.put("spEndMin", spTimeBytes[4] & 0xff);
                        spMap.put("spEndSec", spTimeBytes[5] & 0xff);
                    } else if (data.length == 86) {
                        System.arraycopy(data, 80, spTimeBytes, 0, 6);
                        spMap.put("spStartHour", spTimeBytes[0] & 0xff);
                        spMap.put("spStartMin", spTimeBytes[1] & 0xff);
                        spMap.put("spStartSec", spTimeBytes[2] & 0xff);
                        spMap.put("spEndHour", spTimeBytes[3] & 0xff);
                        spMap.put("spEndMin", spTimeBytes[4] & 0xff);
                        spMap.put("spEndSec", spTimeBytes[5] & 0xff);
                    }
                    // 5组闹钟,每组5字节
                    for (int n = 0; n < 5; n++) {
                        HashMap<String, Object> alarmMap = new HashMap<>();
                        int offset = n * 5;
                        alarmMap.put("hour", alarmBytes[offset] & 0xff);
                        alarmMap.put("minute", alarmBytes[offset + 1] & 0xff);
                        alarmMap.put("repeat", CodecUtils.parseRepeat(alarmBytes[offset + 2]));
                        alarmMap.put("type", alarmBytes[offset + 3] & 0xff);
                        alarmMap.put("enable", alarmBytes[offset + 4] == 1);
                        records.add(alarmMap);
                    }
                    HashMap<String, Object> longSitMap = new HashMap<>();
                    longSitMap.put("enable", longSitBytes[0] == 1);
                    longSitMap.put("start", longSitBytes[1] & 0xff);
                    longSitMap.put("end", longSitBytes[2] & 0xff);
                    longSitMap.put("repeat", CodecUtils.parseRepeat(longSitBytes[3]));
                    // Shift binds tighter than &, and & tighter than |, so this is ((b4 << 8) &
                    // 0xff00) | (b5 & 0xff). Bytes 0x01 and 0x2C give 300. The same 16-bit form is
                    // used throughout this class.
                    longSitMap.put("time", longSitBytes[4] << 8 & 0xff00 | longSitBytes[5] & 0xff);
                    longSitMap.put("threshold", longSitBytes[6] << 8 & 0xff00 | longSitBytes[7] & 0xff);
                    HashMap<String, Object> userMap = new HashMap<>();
                    userMap.put("sex", userBytes[0] & 0xff);
                    userMap.put("age", userBytes[1] & 0xff);
                    userMap.put("height", userBytes[2] & 0xff);
                    userMap.put("weight", userBytes[3] & 0xff);
                    // The goal is whatever CodecUtils.readInt returns starting at user byte 4; the
                    // four bytes before it are read unsigned.
                    userMap.put("goal", CodecUtils.readInt(userBytes, 4));
                    // The flag byte is passed on as a signed int.
                    byte flag = flagBytes[0];
                    HashMap<String, Object> disturbMap = new HashMap<>();
                    disturbMap.put("enable", disturbBytes[0] == 1);
                    disturbMap.put("startHour", disturbBytes[1] & 0xff);
                    disturbMap.put("startMin", disturbBytes[2] & 0xff);
                    disturbMap.put("endHour", disturbBytes[3] & 0xff);
                    disturbMap.put("endMin", disturbBytes[4] & 0xff);
                    HashMap<String, Object> intervalMap = new HashMap<>();
                    intervalMap.put("enable", intervalBytes[0] == 1);
                    intervalMap.put("startHour", intervalBytes[1] & 0xff);
                    intervalMap.put("startMin", intervalBytes[2] & 0xff);
                    intervalMap.put("endHour", intervalBytes[3] & 0xff);
                    intervalMap.put("endMin", intervalBytes[4] & 0xff);
                    intervalMap.put("interval", intervalBytes[5] & 0xff);
                    HashMap<String, Object> displayMap = new HashMap<>();
                    displayMap.put("language", displayBytes[0] & 0xff);
                    displayMap.put("hour", displayBytes[1] & 0xff);
                    displayMap.put("screen", displayBytes[2] & 0xff);
                    displayMap.put("pair", displayBytes[3] & 0xff);
                    HashMap<String, Object> repeatIntervalMap = new HashMap<>();
                    repeatIntervalMap.put("enable", repeatIntervalBytes[0] == 1);
                    repeatIntervalMap.put("startHour", repeatIntervalBytes[1] & 0xff);
                    repeatIntervalMap.put("startMin", repeatIntervalBytes[2] & 0xff);
                    repeatIntervalMap.put("endHour", repeatIntervalBytes[3] & 0xff);
                    repeatIntervalMap.put("endMin", repeatIntervalBytes[4] & 0xff);
                    repeatIntervalMap.put("repeat", CodecUtils.parseRepeat(repeatIntervalBytes[5]));
                    repeatIntervalMap.put("interval", repeatIntervalBytes[6] << 8 & 0xff00 | repeatIntervalBytes[7] & 0xff);
                    // Four bytes combined big-endian: 0x00 0x00 0x01 0x00 gives 256. The top mask
                    // keeps bit 31, so a first byte of 0x80 or more gives a negative int.
                    int value = valueBytes[0] << 24 & 0xff000000 | valueBytes[1] << 16 & 0xff0000 | 0xff00 & valueBytes[2] << 8
                            | valueBytes[3] & 0xff;
                    HashMap<String, Object> gestureMap = new HashMap<>();
                    gestureMap.put("hand", gestureBytes[0] & 0xff);
                    gestureMap.put("raise", (gestureBytes[1] & 0xff) == 1);
                    gestureMap.put("wrist", (gestureBytes[2] & 0xff) == 1);
                    // Picks the overload by which optional maps got entries: none, both, minutes
                    // only, or time window only.
                    if (minsMap.size() == 0 && spMap.size() == 0) {
                        listener.onReceive(data[2], true, records, longSitMap, userMap, (int) flag, disturbMap, intervalMap,
                                displayMap, repeatIntervalMap, value, gestureMap);
                    } else if (minsMap.size() > 0 && spMap.size() > 0) {
                        listener.onReceive(data[2], true, records, longSitMap, userMap, (int) flag, disturbMap, intervalMap,
                                displayMap, repeatIntervalMap, value, gestureMap, minsMap, spMap);
                    } else if (minsMap.size() > 0) {
                        listener.onReceive(data[2], true, records, longSitMap, userMap, (int) flag, disturbMap, intervalMap,
                                displayMap, repeatIntervalMap, value, gestureMap, minsMap);
                    } else {
                        listener.onReceive(data[2], true, records, longSitMap, userMap, (int) flag, disturbMap, intervalMap,
                                displayMap, repeatIntervalMap, value, gestureMap, spMap);
                    }
                    // Cleared after the listener returns, so the next settings frame starts with
                    // an empty alarm list.
                    records.clear();
                    break;
                }
                // Key 44, key 34 and every other key in group 2 are acknowledged; only key 34
                // carries fixed text.
                if (data[2] == 44) {
                    listener.onReceive(data[2], true, "");
                    break;
                }
                if (data[2] == 34) {
                    listener.onReceive(data[2],true,"目标设置返回");
                    break;
                }
                listener.onReceive(data[2], true, "");
            }
            break;

            // Group 3 leaves the switch and is handled by the check after it, where only key 48
            // gets a callback.
            case 3:
            break;

            case 4:
            {
                // Key 65 reports bytes 5 and 6 as signed ints, so 0xFF arrives as -1; shorter
                // frames get an empty string.
                if (data[2] == 65) {
                    if (data.length < 7) {
                        listener.onReceive(data[2], true, "");
                        return;
                    }
                    byte first = data[5];
                    byte second = data[6];
                    listener.onReceive(data[2], true, (int) first, (int) second);
                    return;
                }
                // Keys 67 and 69 report byte 5 unsigned, in the range 0 to 255.
                if (data[2] == 67) {
                    if (data.length >= 6) {
                        listener.onReceive(data[2], true, data[5] & 0xff);
                        return;
                    }
                    listener.onReceive(data[2], true, "");
                    return;
                }
                if (data[2] == 69) {
                    if (data.length >= 6) {
                        listener.onReceive(data[2], true, data[5] & 0xff);
                        return;
                    }
                    listener.onReceive(data[2], true, "");
                    return;
                }
                // Key 70 turns byte 5 into "0", "1" or "2", and any other value ends with no
                // callback. Key 71 below does the same for "0" and "1" only.
                if (data[2] == 70) {
                    if (data.length < 6) {
                        listener.onReceive(data[2], true, "");
                        return;
                    }
                    if (data[5] == 1) {
                        listener.onReceive(data[2], true, "1");
                        return;
                    }
                    if (data[5] == 0) {
                        listener.onReceive(data[2], true, "0");
                        return;
                    }
                    if (data[5] == 2) {
                        listener.onReceive(data[2], true, "2");
                    }
                    return;
                }
                if (data[2] == 71) {
                    if (data.length < 6) {
                        listener.onReceive(data[2], true, "");
                        return;
                    }
                    if (data[5] == 1) {
                        listener.onReceive(data[2], true, "1");
                        return;
                    }
                    if (data[5] == 0) {
                        listener.onReceive(data[2], true, "0");
                    }
                    return;
                }
                // Key 72 and every unlisted key in group 4 are acknowledged with an empty string.
                if (data[2] == 72) {
                    listener.onReceive(data[2], true, "");
                    return;
                }
                listener.onReceive(data[2], true, "");
                return;
            }

            case 5:
            {
                // Key 81 reports byte 5 unsigned, key 80 is acknowledged, and any other key in
                // group 5 gets no callback.
                if (data[2] == 81) {
                    if (data.length >= 6) {
                        listener.onReceive(data[2], true, data[5] & 0xff);
                        return;
                    }
                    listener.onReceive(data[2], true, "");
                    return;
                }
                if (data[2] == 80) {
                    listener.onReceive(data[2], true, "");
                }
                return;
            }

            // Groups 6 to 9, 12, 14 and 15 are acknowledged with an empty string whatever the key.
            case 6:
                listener.onReceive(data[2], true, "");
                return;
            case 7:
                listener.onReceive(data[2], true, "");
                return;
            case 8:
                listener.onReceive(data[2], true, "");
                return;
            case 9:
                listener.onReceive(data[2], true, "");
                return;

            // 历史数据同步
            case 10:
            {
                // Every inner case ends in return, which keeps control from falling through into
                // case 11. Any new inner case must also return.
                switch (data[2]) {
                    // 睡眠数据
                    case -94:
                    {
                        // Sleep body: a three-byte date at 5..7, then three-byte entries from
                        // index 8. A body of 12 gives (12 - 3) / 3 = 3 entries at 8, 11 and 14. A
                        // body of 13 leaves a remainder, and the frame is answered with an empty
                        // string.
                        if (data.length <= 5) {
                            listener.onReceive(data[2], true, "");
                            return;
                        }
                        // Body length from bytes 3..4, masked big-endian: 0x00 0x0C gives 12.
                        int dataLength = data[3] << 8 & 0xff00 | data[4] & 0xff;
                        if (dataLength == 0) {
                            listener.onReceive(data[2], true, "");
                            return;
                        }
                        // Requires the date bytes and the whole declared body to be present; with
                        // a body of 12, the payload must hold at least 17 bytes.
                        if (data.length < 8 || dataLength + 5 > data.length) {
                            listener.onReceive(data[2], true, "");
                            return;
                        }
                        // Formatting into "20%02d" and parsing back gives 2000 plus the byte for
                        // 0..99, so 24 gives 2024. A byte of 100 or more gives five digits, for
                        // example 20100. The month and day formats just return the byte value.
                        int year = Integer.parseInt(String.format("20%02d", data[5] & 0xff));
                        int month = Integer.parseInt(String.format("%02d", data[6] & 0xff));
                        int day = Integer.parseInt(String.format("%02d", data[7] & 0xff));
                        // itemNum is computed before the remainder test, and only exact multiples
                        // reach the loop.
                        int itemNum = (dataLength - 3) / 3;
                        if ((dataLength - 3) % 3 != 0) {
                            listener.onReceive(data[2], true, "");
                            return;
                        }
                        for (int n = 0; n < itemNum; n++) {
                            HashMap<String, Object> sleepMap = new HashMap<>();
                            int offset = n * 3 + 8;
                            sleepMap.put("sleepMode", data[offset] & 0xff);
                            sleepMap.put("sleepHour", data[offset + 1] & 0xff);
                            sleepMap.put("sleepMinute", data[offset + 2] & 0xff);
                            records.add(sleepMap);
                        }
                        // Passes the date fields and the shared list; the list is cleared right
                        // after.
                        listener.onReceive(data[2], true, year, month, day, records);
                        records.clear();
                        return;
                    }
                    // 每小时步数、卡路里、距离
                    case -93:
                    {
                        // Hourly totals: the body is four header bytes (date at 5..7, plus index
                        // 8, which is not read) followed by 12-byte entries from index 9. A body
                        // of 292 gives (292 - 4) / 12 = 24 entries. Entry n reads step, calorie
                        // and distance at 9 + 12n, +4 and +8.
                        if (data.length <= 5) {
                            listener.onReceive(data[2], true, "");
                            return;
                        }
                        int dataLength = data[3] << 8 & 0xff00 | data[4] & 0xff;
                        if (dataLength == 0) {
                            listener.onReceive(data[2], true, "");
                            return;
                        }
                        if (dataLength + 5 > data.length) {
                            listener.onReceive(data[2], true, "");
                            return;
                        }
                        int itemBytes = dataLength - 4;
                        int itemNum = itemBytes / 12;
                        if (itemBytes % 12 != 0) {
                            listener.onReceive(data[2], true, "");
                            return;
                        }
                        for (int n = 0; n < itemNum; n++) {
                            HashMap<String, Object> stepMap = new HashMap<>();
                            int offset = n * 12 + 9;
                            int step = CodecUtils.readInt(data, offset);
                            int calorie = CodecUtils.readInt(data, offset + 4);
                            int distance = CodecUtils.readInt(data, offset + 8);
                            stepMap.put("year", Integer.parseInt(String.format("20%02d", data[5] & 0xff)));
                            stepMap.put("month", Integer.parseInt(String.format("%02d", data[6] & 0xff)));
                            stepMap.put("day", Integer.parseInt(String.format("%02d", data[7] & 0xff)));
                            // The hour is the entry index mod 24, so entry 0 is hour 0 and a 25th
                            // entry would wrap back to hour 0. Every entry repeats the frame's own
                            // date.
                            stepMap.put("hour", n % 24);
                            stepMap.put("step", step);
                            stepMap.put("calorie", calorie);
                            stepMap.put("distance", distance);
                            records.add(stepMap);
                        }
                        listener.onReceive(data[2], true, records);
                        records.clear();
                        return;
                    }
                    // 心率数据
                    case -92:
                    {
                        // Heart rate: the body is made only of seven-byte entries (year, month,
                        // day, hour, minute, second, rate) starting at index 5. A body of 14 gives
                        // two entries, at 5 and 12.
                        if (data.length <= 5) {
                            listener.onReceive(data[2], true, "");
                            return;
                        }
                        int dataLength = data[3] << 8 & 0xff00 | data[4] & 0xff;
                        if (dataLength == 0) {
                            listener.onReceive(data[2], true, "");
                            return;
                        }
                        // The payload check uses itemNum*7 rather than dataLength, but the
                        // remainder check right after makes the two equal for any frame that
                        // passes both.
                        int itemNum = dataLength / 7;
                        if (itemNum * 7 + 5 > data.length) {
                            listener.onReceive(data[2], true, "");
                            return;
                        }
                        if (dataLength % 7 != 0) {
                            listener.onReceive(data[2], true, "");
                            return;
                        }
                        for (int n = 0; n < itemNum; n++) {
                            HashMap<String, Object> heartMap = new HashMap<>();
                            int offset = n * 7;
                            // The date-time bytes here are formatted as signed values: 24 gives
                            // 2024 and 12 gives 12.
                            heartMap.put("year", Integer.parseInt(String.format("20%02d", data[offset + 5])));
                            heartMap.put("month",
                                    Integer.parseInt(String.format("%02d", data[offset + 6])));
                            heartMap.put("day",
                                    Integer.parseInt(String.format("%02d", data[offset + 7])));
                            heartMap.put("hour",
                                    Integer.parseInt(String.format("%02d", data[offset + 8])));
                            heartMap.put("minute",
                                    Integer.parseInt(String.format("%02d", data[offset + 9])));
                            heartMap.put("second",
                                    Integer.parseInt(String.format("%02d", data[offset + 10])));
                            // The rate itself is read unsigned, 0 to 255.
                            heartMap.put("heart", data[offset + 11] & 0xff);
                            records.add(heartMap);
                        }
                        listener.onReceive(data[2], true, records);
                        records.clear();
                        return;
                    }
                    // 运动记录
                    case -91:
                    {
                        // Sport record: a zero body length ends the frame with no callback, and so
                        // does a frame under 61 bytes or one whose byte 5 is not -86 (0xAA).
                        if ((data[3] << 8 & 0xff00 | data[4] & 0xff) <= 0) {
                            return;
                        }
                        if (data.length >= 61 && data[5] == -86) {
                            // Fixed layout: flag at 6 (read but not reported), sport type at 7,
                            // start time at 8..13, readInt fields at 14, 18, 22 and 26, heart rate
                            // bytes at 30..32, 16-bit frequency, pace and altitude pairs at
                            // 33..48, readInt at 49, 16-bit counts at 53 and 55, and readInt at
                            // 57. The year is byte 8 plus 2000.
                            byte recordFlag = data[6];
                            int sportType = data[7] & 0xff;
                            int year = (data[8] & 0xff) + 2000;
                            int month = data[9] & 0xff;
                            int day = data[10] & 0xff;
                            int hour = data[11] & 0xff;
                            int minute = data[12] & 0xff;
                            int second = data[13] & 0xff;
                            int duration = CodecUtils.readInt(data, 14);
                            int distance = CodecUtils.readInt(data, 18);
                            int calorie = CodecUtils.readInt(data, 22);
                            int step = CodecUtils.readInt(data, 26);
                            int maxHeart = data[30] & 0xff;
                            int avgHeart = data[31] & 0xff;
                            int minHeart = data[32] & 0xff;
                            int maxFrequency = data[33] << 8 & 0xff00 | data[34] & 0xff;
                            int avgFrequency = data[35] << 8 & 0xff00 | data[36] & 0xff;
                            int minFrequency = data[37] << 8 & 0xff00 | data[38] & 0xff;
                            int maxPace = data[39] << 8 & 0xff00 | data[40] & 0xff;
                            int avgPace = data[41] << 8 & 0xff00 | data[42] & 0xff;
                            int minPace = data[43] << 8 & 0xff00 | data[44] & 0xff;
                            int startAltitude = data[45] << 8 & 0xff00 | data[46] & 0xff;
                            int endAltitude = data[47] << 8 & 0xff00 | data[48] & 0xff;
                            int gpsNumber = CodecUtils.readInt(data, 49);
                            int kmNumber = data[53] << 8 & 0xff00 | data[54] & 0xff;
                            int stepNumber = data[55] << 8 & 0xff00 | data[56] & 0xff;
                            int heartNumber = CodecUtils.readInt(data, 57);
                            HashMap<String, Object> sportMap = new HashMap<>();
                            sportMap.put("sportType", sportType);
                            sportMap.put("year", year);
                            sportMap.put("month", month);
                            sportMap.put("day", day);
                            sportMap.put("hour", hour);
                            sportMap.put("minute", minute);
                            sportMap.put("second", second);
                            sportMap.put("duration", duration);
                            sportMap.put("distance", distance);
                            sportMap.put("calorie", calorie);
                            sportMap.put("step", step);
                            sportMap.put("maxHeart", maxHeart);
                            sportMap.put("avgHeart", avgHeart);
                            sportMap.put("minHeart", minHeart);
                            sportMap.put("maxFrequency", maxFrequency);
                            sportMap.put("minFrequency", minFrequency);
                            sportMap.put("avgFrequency", avgFrequency);
                            sportMap.put("maxPace", maxPace);
                            sportMap.put("minPace", minPace);
                            sportMap.put("avgPace", avgPace);
                            sportMap.put("startAltitude", startAltitude);
                            sportMap.put("endAltitude", endAltitude);
                            sportMap.put("gpsNumber", gpsNumber);
                            sportMap.put("kmNumber", kmNumber);
                            sportMap.put("stepNumber", stepNumber);
                            sportMap.put("heartNumber", heartNumber);
                            records.add(sportMap);
                            // The single record is passed in a one-element list, the same shape
                            // the other history callbacks use.
                            listener.onReceive(data[2], true, records);
                            records.clear();
                        }
                        return;
                    }
                    // 血氧数据
                    case -89:
                        // Oxygen frames go to parseOxygenData, which reports summary values
                        // together with the list.
                        parseOxygenData(data, listener);
                        return;
                    case -84:
                        listener.onReceive(data[2], true, "");
                        return;
                    // 血压数据
                    case -83:
                    {
                        // Blood pressure: eight-byte entries from index 5 (six date-time bytes,
                        // then two unsigned readings). A body of 16 gives two entries, at 5 and
                        // 13. A remainder below 8 is ignored rather than rejected.
                        if (data.length <= 5) {
                            listener.onReceive(data[2], true, "");
                            return;
                        }
                        int dataLength = data[3] << 8 & 0xff00 | data[4] & 0xff;
                        if (dataLength == 0) {
                            listener.onReceive(data[2], true, "");
                            return;
                        }
                        int itemNum = dataLength / 8;
                        if (itemNum * 8 + 5 > data.length) {
                            listener.onReceive(data[2], true, "");
                            return;
                        }
                        // A body length of 1 to 7 gives itemNum 0, which takes the empty-string
                        // reply at the end.
                        if (itemNum > 0) {
                            for (int n = 0; n < itemNum; n++) {
                                HashMap<String, Object> bloodMap = new HashMap<>();
                                int offset = n * 8;
                                int year = Integer.parseInt(String.format("20%02d", data[offset + 5] & 0xff));
                                int month = Integer.parseInt(String.format("%02d", data[offset + 6] & 0xff));
                                int day = Integer.parseInt(String.format("%02d", data[offset + 7] & 0xff));
                                int hour = Integer.parseInt(String.format("%02d", data[offset + 8] & 0xff));
                                int minute = Integer.parseInt(String.format("%02d", data[offset + 9] & 0xff));
                                int second = Integer.parseInt(String.format("%02d", data[offset + 10] & 0xff));
                                int heightBlood = data[offset + 11] & 0xff;
                                int minBlood = data[offset + 12] & 0xff;
                                bloodMap.put("year", year);
                                bloodMap.put("month", month);
                                bloodMap.put("day", day);
                                bloodMap.put("hour", hour);
                                bloodMap.put("minute", minute);
                                bloodMap.put("second", second);
                                bloodMap.put("heightBlood", heightBlood);
                                bloodMap.put("minBlood", minBlood);
                                records.add(bloodMap);
                            }
                            if (records.size() > 0) {
                                listener.onReceive(data[2], true, records);
                                records.clear();
                                return;
                            }
                            listener.onReceive(data[2], true, "");
                            return;
                        }
                        listener.onReceive(data[2], true, "");
                        return;
                    }
                    case -79:
                    {
                        // Key -79 reports bytes 5 and 6 unsigned. In this group a short frame
                        // still gets an empty-string reply, while group 11 sends nothing.
                        if (data.length >= 7) {
                            int first = data[5] & 0xff;
                            int second = data[6] & 0xff;
                            listener.onReceive(data[2], true, first, second);
                            return;
                        }
                        listener.onReceive(data[2], true, "");
                        return;
                    }
                    case -78:
                    {
                        // Keys -78, -76 and -73 each report byte 5 unsigned; -73 first logs the
                        // whole payload as hex.
                        if (data.length >= 6) {
                            int value = data[5] & 0xff;
                            listener.onReceive(data[2], true, value);
                            return;
                        }
                        listener.onReceive(data[2], true, "");
                        return;
                    }
                    case -77:
                    {
                        // Key -77 needs 17 bytes: CodecUtils.readInt at 5 and readFloat at 9 and
                        // 13.
                        if (data.length >= 17) {
                            int intValue = CodecUtils.readInt(data, 5);
                            float firstFloat = CodecUtils.readFloat(data, 9);
                            float secondFloat = CodecUtils.readFloat(data, 13);
                            listener.onReceive(data[2], true, intValue, firstFloat, secondFloat);
                            return;
                        }
                        listener.onReceive(data[2], true, "");
                        return;
                    }
                    case -76:
                    {
                        if (data.length >= 6) {
                            int value = data[5] & 0xff;
                            listener.onReceive(data[2], true, value);
                            return;
                        }
                        listener.onReceive(data[2], true, "");
                        return;
                    }
                    // 游泳数据
                    case -74:
                    {
                        // Swim: the first packet carries the summary and as many posture and lap
                        // entries as fit, and later packets carry the rest. swimInProgress chooses
                        // the path. A zero body length gets an empty string and leaves the swim
                        // state unchanged.
                        if (data.length <= 5) {
                            listener.onReceive(data[2], true, "");
                            return;
                        }
                        if ((data[3] << 8 & 0xff00 | data[4] & 0xff) == 0) {
                            listener.onReceive(data[2], true, "");
                            return;
                        }
                        if (swimInProgress) {
                            // 续包: 继续解析上一包未解析完的泳姿和趟数数据
                            if (swimNumberParsed == swimNumberTotal && swimPostureParsed == swimPostureTotal) {
                                listener.onReceive(data[2], true, swimData);
                                swimInProgress = false;
                                return;
                            }
                            // Continuation layout: the outstanding postures sit at 5 + 3n, and the
                            // outstanding lap values follow at postureCount*3 + 5 + 4n. With two
                            // postures outstanding, the laps start at index 11.
                            int postureParsed = swimPostureParsed;
                            int postureTotal = swimPostureTotal;
                            int postureCount;
                            if (postureParsed < postureTotal) {
                                postureCount = postureTotal - postureParsed;
                                List<Object> postureList = new ArrayList<>();
                                if (swimData.containsKey("swimPostureList")) {
                                    postureList = (List<Object>) swimData.get("swimPostureList");
                                }
                                for (int n = 0; n < postureCount; n++) {
                                    int offset = n * 3 + 5;
                                    // offset + 2 < length already implies the other two tests. An
                                    // entry that does not fit only sets the flag; it stays
                                    // uncounted and is expected in a later packet.
                                    if (offset < data.length && offset + 1 < data.length
                                            && offset + 2 < data.length) {
                                        HashMap<String, Object> postureMap = new HashMap<>();
                                        int posture = data[offset] & 0xff;
                                        int paddlingNumber = data[offset + 1] << 8 & 0xff00 | data[offset + 2] & 0xff;
                                        postureMap.put("posture", posture);
                                        postureMap.put("paddlingNumber", paddlingNumber);
                                        postureList.add(postureMap);
                                        swimData.put("swimPostureList", postureList);
                                        swimPostureParsed++;
                                    } else {
                                        swimInProgress = true;
                                    }
                                }
                            } else {
                                postureCount = 0;
                            }
                            int numberParsed = swimNumberParsed;
                            int numberTotal = swimNumberTotal;
                            if (numberParsed < numberTotal) {
                                int numberCount = numberTotal - numberParsed;
                                List<Object> numberList = new ArrayList<>();
                                if (swimData.containsKey("swimNumberList")) {
                                    numberList = (List<Object>) swimData.get("swimNumberList");
                                }
                                for (int n = 0; n < numberCount; n++) {
                                    // The lap offset is computed from postureCount, the number of
                                    // postures outstanding when this packet arrived.
                                    if (postureCount * 3 + 5 + n * 4 + 3 < data.length) {
                                        numberList.add(CodecUtils.readInt(data, postureCount * 3 + 5 + n * 4));
                                        swimData.put("swimNumberList", numberList);
                                        swimNumberParsed++;
                                    } else {
                                        swimInProgress = true;
                                    }
                                }
                            }
                            // The record is reported once both counters reach their totals.
                            // Otherwise the flag stays set, and the next -74 frame continues here.
                            if (swimNumberParsed == swimNumberTotal && swimPostureParsed == swimPostureTotal) {
                                listener.onReceive(data[2], true, swimData);
                                swimInProgress = false;
                            }
                            return;
                        }
                        // 首包
                        if (data.length < 35) {
                            listener.onReceive(data[2], true, "");
                            return;
                        }
                        // Resets the accumulators so nothing from an earlier unfinished record
                        // carries into this one.
                        swimData.clear();
                        swimPostureTotal = 0;
                        swimNumberTotal = 0;
                        swimPostureParsed = 0;
                        swimNumberParsed = 0;
                        int swimType = data[5] & 0xff;
                        swimData.put("swimType", swimType);
                        int swimYear = data[6] & 0xff;
                        swimData.put("swimYear", swimYear);
                        int swimMonth = data[7] & 0xff;
                        swimData.put("swimMonth", swimMonth);
                        int swimDay = data[8] & 0xff;
                        swimData.put("swimDay", swimDay);
                        int swimHour = data[9] & 0xff;
                        swimData.put("swimHour", swimHour);
                        int swimMinute = data[10] & 0xff;
                        swimData.put("swimMinute", swimMinute);
                        int swimSecond = data[11] & 0xff;
                        swimData.put("swimSecond", swimSecond);
                        int swimTime = CodecUtils.readInt(data, 12);
                        swimData.put("swimTime", swimTime);
                        int swimCalorie = CodecUtils.readInt(data, 16);
                        swimData.put("swimCalorie", swimCalorie);
                        int swimLength = data[20] << 8 & 0xff00 | data[21] & 0xff;
                        swimData.put("swimLength", swimLength);
                        int swimNumber = data[22] << 8 & 0xff00 | data[23] & 0xff;
                        swimData.put("swimNumber", swimNumber);
                        swimNumberTotal = swimNumber;
                        int swimSwolf = CodecUtils.readInt(data, 24);
                        swimData.put("swimSwolf", swimSwolf);
                        int swimMaxPace = data[28] << 8 & 0xff00 | data[29] & 0xff;
                        swimData.put("swimMaxPace", swimMaxPace);
                        int swimAvgPace = data[30] << 8 & 0xff00 | data[31] & 0xff;
                        swimData.put("swimAvgPace", swimAvgPace);
                        int swimMinPace = data[32] << 8 & 0xff00 | data[33] & 0xff;
                        swimData.put("swimMinPace", swimMinPace);
                        int swimPosture = data[34] & 0xff;
                        swimData.put("swimPosture", swimPosture);
                        swimPostureTotal = swimPosture;
                        List<Object> postureList = new ArrayList<>();
                        for (int n = 0; n < swimPosture; n++) {
                            HashMap<String, Object> postureMap = new HashMap<>();
                            int offset = n * 3 + 39;
                            if (offset < data.length && offset + 1 < data.length
                                    && offset + 2 < data.length) {
                                byte posture = data[offset];
                                int paddlingNumber = data[offset + 1] << 8 & 0xff00 | data[offset + 2] & 0xff;
                                postureMap.put("posture", (int) posture);
                                postureMap.put("paddlingNumber", paddlingNumber);
                                postureList.add(postureMap);
                                swimData.put("swimPostureList", postureList);
                                swimPostureParsed++;
                            } else {
                                swimInProgress = true;
                            }
                        }
                        List<Object> numberList = new ArrayList<>();
                        // Worked example: a posture count of 2 and a lap count of 3 put the
                        // postures at 39 and 42 and the laps at 45, 49 and 53. A 60-byte frame
                        // holds all five and is reported now. A 50-byte frame holds only the lap
                        // at 45 (45 + 3 < 50), so swimNumberParsed is 1, the flag is set, and the
                        // next packet reads the two remaining laps from indexes 5 and 9.
                        for (int n = 0; n < swimNumber; n++) {
                            int offset = swimPosture * 3 + 39 + n * 4;
                            if (offset + 3 < data.length) {
                                numberList.add(CodecUtils.readInt(data, offset));
                                swimData.put("swimNumberList", numberList);
                                swimNumberParsed++;
                            } else {
                                swimInProgress = true;
                            }
                        }
                        // With zero postures and zero laps, both counters already match, so the
                        // summary is reported from the first packet alone.
                        if (swimNumberParsed == swimNumberTotal && swimPostureParsed == swimPostureTotal) {
                            listener.onReceive(data[2], true, swimData);
                            swimInProgress = false;
                        }
                        return;
                    }
                    case -73:
                    {
                        Log.e("BPDebug", "xueya = " + CodecUtils.bytesToHex(data));
                        if (data.length >= 6) {
                            int value = data[5] & 0xff;
                            listener.onReceive(data[2], true, value);
                            return;
                        }
                        listener.onReceive(data[2], true, "");
                        return;
                    }
                    default:
                        return;
                }
            }

            case 11:
            {
                byte key = data[2];
                // Group 11 repeats the -79 and -78 decoding but sends nothing when the frame is
                // short; every other key gets an empty-string reply.
                if (key == -79) {
                    if (data.length >= 7) {
                        int first = data[5] & 0xff;
                        int second = data[6] & 0xff;
                        listener.onReceive(data[2], true, first, second);
                    }
                    return;
                }
                if (key == -78) {
                    if (data.length >= 6) {
                        int value = data[5] & 0xff;
                        listener.onReceive(data[2], true, value);
                    }
                    return;
                }
                listener.onReceive(data[2], true, "");
                return;
            }

            case 12:
                listener.onReceive(data[2], true, "");
                return;

            // 接打电话与音乐控制
            case 13:
            {
                // Call keys go to the listener as text. The play, pause, previous and next keys
                // are pressed on the phone through AudioManager and produce no listener callback.
                // Keys 4 and 5 both send play/pause.
                switch (data[2]) {
                    case 2:
                        listener.onReceive(data[2], true, "rejectCall");
                        return;
                    case 3:
                        listener.onReceive(data[2], true, "answerCall");
                        return;
                    case 4:
                        sendMediaKey(context, KEY_PLAY_PAUSE);
                        return;
                    case 5:
                        sendMediaKey(context, KEY_PLAY_PAUSE);
                        return;
                    case 6:
                        sendMediaKey(context, KEY_PREVIOUS);
                        return;
                    case 7:
                        sendMediaKey(context, KEY_NEXT);
                        return;
                    case 8:
                        listener.onReceive(data[2], true, "volume+");
                        return;
                    case 9:
                        listener.onReceive(data[2], true, "volume-");
                        return;
                    default:
                        return;
                }
            }

            case 14:
                listener.onReceive(data[2], true, "");
                return;
            case 15:
                listener.onReceive(data[2], true, "");
                return;

            case 19:
            {
                byte key = data[2];
                if (key == 2) {
                    // Key 2 needs 11 bytes: a signed type at 5, a big-endian int at 6..9, and
                    // success only when byte 10 equals 1.
                    if (data.length >= 11) {
                        byte type = data[5];
                        int value = data[6] << 24 & 0xff000000 | data[7] << 16 & 0xff0000 | data[8] << 8 & 0xff00 | data[9] & 0xff;
                        boolean success = data[10] == 1;
                        listener.onReceive(data[2], true, (int) type, value, success);
                    } else {
                        listener.onReceive(data[2], true, "");
                    }
                } else if (key == 4) {
                    // Key 4 reads two unsigned 16-bit numbers at 5..6 and 7..8, and state is true
                    // only when byte 9 is 1. Key 6 reads a signed type at 5 and a big-endian int
                    // at 6..9. Other keys in group 19 get no callback.
                    if (data.length >= 10) {
                        int manufacturerNumber = data[5] << 8 & 0xff00 | data[6] & 0xff;
                        int versionNumber = data[7] << 8 & 0xff00 | data[8] & 0xff;
                        boolean state = data[9] == 1;
                        listener.onReceive(data[2], true, manufacturerNumber, versionNumber, state);
                    } else {
                        listener.onReceive(data[2], true, "");
                    }
                } else if (key == 6) {
                    if (data.length >= 10) {
                        byte type = data[5];
                        int keyNumber = data[6] << 24 & 0xff000000 | data[7] << 16 & 0xff0000 | data[8] << 8 & 0xff00
                                | data[9] & 0xff;
                        listener.onReceive(data[2], true, (int) type, keyNumber);
                    } else {
                        listener.onReceive(data[2], true, "");
                    }
                }
                return;
            }

            // 设备升级  OTA
            case 20:
            {
                byte key = data[2];
                // OTA: key 1 is acknowledged, and key 2 is only logged, with nothing sent to the
                // listener. Short frames for keys 2 and 6, and any unlisted key, get no callback.
                if (key == 1) {
                    listener.onReceive(data[2], true, "");
                } else if (key == 2 && data.length >= 11) {
                    byte type = data[5];
                    byte[] versionBytes = new byte[4];
                    System.arraycopy(data, 6, versionBytes, 0, 4);
                    Log.e("TAG", "type2=" + (int) type + ",v=" + CodecUtils.readInt(versionBytes) + ",suc=" + (int) data[10]);
                } else if (key == 6 && data.length >= 10) {
                    byte type = data[5];
                    byte[] versionBytes = new byte[4];
                    System.arraycopy(data, 6, versionBytes, 0, 4);
                    int version = CodecUtils.readInt(versionBytes);
                    // Type and version reach the listener only as text, for example
                    // "type=1,version=3".
                    listener.onReceive(data[2], true, "type=" + (int) type + ",version=" + version);
                    Log.e("TAG", "type=" + (int) type + ",version=" + version);
                } else if (key == 33) {
                    // Key 33 passes on whatever CommandBuilder.extractData returns, without
                    // checking its length.
                    byte[] dataBytes = CommandBuilder.extractData(data);
                    listener.onReceive(data[2], true, dataBytes);
                }
                return;
            }

            default:
            {
                // Unknown groups pass everything after the five header bytes to the listener as a
                // new array. A 9-byte frame yields indexes 5..8, four bytes; a frame of exactly 5
                // bytes gets an empty string.
                if (data.length > 5) {
                    int payloadLength = data.length - 5;
                    byte[] payload = new byte[payloadLength];
                    System.arraycopy(data, 5, payload, 0, payloadLength);
                    listener.onReceive(data[2], true, payload);
                    return;
                }
                listener.onReceive(data[2], true, "");
                return;
            }
        }
        // Reached only after a break. Group 2 fails the first test, so only group 3 with key 48
        // produces a callback here.
        if (data[0] == 3 && data[2] == 48) {
            listener.onReceive(data[2], true, "");
        }

    }


    /**
     * Oxygen entries are seven bytes each from index 5: year, month, day, hour, minute, second and
     * reading. The method returns with no callback when the body holds no full entry or the
     * payload is shorter than the body claims.
     */
    private void parseOxygenData(byte[] receiveData,IReceiveListener listener){

        int dataLength = receiveData[3]<<8 & 0xff00 | receiveData[4]&0xff;
        byte[] data = new byte[7];
        // The division drops any remainder: a body of 15 gives two entries, and its last byte is
        // ignored.
        int itemNum = dataLength/7;

        if (itemNum<=0) return;

        // 总字节 = 帧头长度5 + oxygen字节数
        if (7*itemNum + 5 > receiveData.length) {
            return;
        }

        Map<String,Object> statisticsMap = new HashMap<>();
        List<Map<String,Object>> oxygenList = new ArrayList<>();

        long dayTimestamp = 0;
        int numData = 0;    // 有效数据量
        int oxygenSum = 0;
        int maxOxy = 0;
        int minOxy = 0;
        int lastOxygen = 0;
        // Each entry is first copied into the seven-byte scratch array, so indexes 0..6 below are
        // relative to that entry.
        for (int i = 0; i < itemNum; i++) {
            System.arraycopy(receiveData,5 + i*7,data,0,7);

            // The date parts become zero-padded text such as 2024, 03 and 07. Formatting uses the
            // default locale, whose zero digit Java's Formatter applies to %d.
            String year = String.format(Locale.getDefault(),"20%02d",data[0]&0xff);
            DebugLog.debug("ECELLLoadJNICommand", "heart year ="+year);
            String month = String.format(Locale.getDefault(),"%02d",data[1]&0xff);
            DebugLog.debug("ECELLLoadJNICommand", "heart mouth ="+month);
            String day = String.format(Locale.getDefault(),"%02d",data[2]&0xff);
            DebugLog.debug("ECELLLoadJNICommand", "heart day ="+day);
            String hour = String.format(Locale.getDefault(),"%02d",data[3]&0xff);
            DebugLog.debug("ECELLLoadJNICommand", "heart hour ="+hour);
            String minute = String.format(Locale.getDefault(),"%02d",data[4]&0xff);
            DebugLog.debug("ECELLLoadJNICommand", "heart minute ="+minute);
            String second = String.format(Locale.getDefault(),"%02d",data[5]&0xff);
            DebugLog.debug("ECELLLoadJNICommand", "heart second ="+second);
            int oxygens = data[6]&0xff;
            DebugLog.debug("ECELLLoadJNICommand", "oxygen oxygens ="+oxygens);

            // Readings of 0 are skipped entirely; they add no list entry and do not affect the
            // statistics.
            if (oxygens > 0) {

                // Both timestamps come from text in the form "yyyy-MM-dd HH:mm:ss" built above.
                // dayTimestamp is overwritten by every nonzero entry, so the summary carries the
                // midnight of the last one.
                long ts = DateUtils.parseTimestamp(year+"-"+month+"-"+day+" "+hour+":"+minute+":"+second);
                dayTimestamp = DateUtils.parseTimestamp(year+"-"+month+"-"+day+" 00:00:00");

                oxygenSum += oxygens;
                // minOxy starts at 0, which here means no reading yet, so the first nonzero
                // reading seeds it.
                if (minOxy == 0) {
                    minOxy = oxygens;
                }
                if (minOxy > oxygens) {
                    minOxy = oxygens;
                }

                if (maxOxy < oxygens) {
                    maxOxy = oxygens;
                }
                numData++;

                Map<String,Object> oxygenMap = new HashMap<>();
                oxygenMap.put("Oxygens",oxygens);
                oxygenMap.put("OxygenDetailTimestamp",dayTimestamp);
                oxygenMap.put("Timestamp",ts);
                oxygenList.add(oxygenMap);

                lastOxygen = oxygens;
            }
        }

        // Worked example: readings of 97, 0 and 95 give numData 2, sum 192, an average of 96
        // (integer division), max 97, min 95, and Oxygen 95, the last nonzero reading. If every
        // reading is 0, all values and both timestamps stay 0 and the list is empty, but the
        // callback still happens.
        statisticsMap.put("Timestamp",dayTimestamp);
        statisticsMap.put("OxygenDetailTimestamp",dayTimestamp);
        statisticsMap.put("AvgOxygen",numData == 0 ? 0 : (oxygenSum/numData));
        statisticsMap.put("MaxOxygen",maxOxy);
        statisticsMap.put("MinOxygen",minOxy);
        statisticsMap.put("Oxygen",lastOxygen);
        statisticsMap.put("OxygenDetailDataList",oxygenList);

        // The list inside the statistics map is built fresh for each frame, unlike the shared
        // records list.
        listener.onReceive(receiveData[2],true,statisticsMap);
    }


    /**
     * 音乐控制 85 播放/暂停 87 下一曲 88 上一曲
     */
    private void sendMediaKey(Context context, int code) {
        // A press is a down event followed by an up event with the same code. Both share one
        // timestamp from uptimeMillis, the clock that KeyEvent times use.
        long when = SystemClock.uptimeMillis();
        KeyEvent keyEvent = new KeyEvent(when, when, KeyEvent.ACTION_DOWN, code, 0);
        dispatchMediaKeyEvent(context, keyEvent);
        // changeAction returns a copy with ACTION_UP, keeping the code and both times.
        keyEvent = KeyEvent.changeAction(keyEvent, KeyEvent.ACTION_UP);
        dispatchMediaKeyEvent(context, keyEvent);
    }

    private void dispatchMediaKeyEvent(Context context, KeyEvent keyEvent) {
        // AudioManager forwards the event to the active media session. A null service skips the
        // press silently, and any exception is printed rather than passed on.
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            try {
                am.dispatchMediaKeyEvent(keyEvent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
