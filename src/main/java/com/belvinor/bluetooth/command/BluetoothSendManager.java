/*
 * Builds the byte frames sent to a Bluetooth device. Every public static method packs its
 * arguments into a payload of small little-endian or single-byte fields. It passes a command byte,
 * a sub-command byte and that payload to PacketBuilder.buildPacket. It then asks
 * CommandBuilder.buildCommand for a header stamped with the shared static sequence counter,
 * advances the counter and returns header followed by packet. Methods that return null for
 * rejected input return before that point, so they consume no sequence number. setPersonalInfo
 * also updates the static weight and height fields and writes the profile through
 * CodecUtils.saveObject.
 */
package com.belvinor.bluetooth.command;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.belvinor.bluetooth.utils.DateUtils;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class BluetoothSendManager {
    /**
     * Defaults of 60 and 170, overwritten with the last values packed by setPersonalInfo, so
     * readers of these fields see the most recent profile sent, not the device's state.
     */
    static public int weight = 60;
    static public int height = 170;
    /**
     * Shared by every builder: each frame's header gets the current value, which is then
     * incremented, so consecutive frames carry consecutive numbers. Being an int, it wraps to
     * Integer.MIN_VALUE after Integer.MAX_VALUE frames.
     */
    private static int sequence = 0;
    private static BluetoothSendManager instance = null;

    /**
     * Lazily creates the single instance on first call under the class lock; the builders
     * themselves are static and do not use it.
     */
    public static BluetoothSendManager getInstance() {
        synchronized (BluetoothSendManager.class) {
            if (instance == null) {
                synchronized (BluetoothSendManager.class) {
                    if (instance == null) {
                        instance = new BluetoothSendManager();
                    }
                }
            }
            return instance;
        }
    }

    /**
     * Packs the phone's current local time as six single bytes: two-digit year, month, day,
     * 24-hour hour, minute, second. Calendar.MONTH is zero-based, so a clock in the third month
     * gives 2, sent as 3; a year ending in 07 is sent as 7 through year % 100.
     */
    public static byte[] setDeviceTime() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);
        byte[] addData = new byte[]{(byte) (year % 100), (byte) month, (byte) day, (byte) hour, (byte) min, (byte) sec};
        byte[] packet = new PacketBuilder().buildPacket((byte) 2, (byte) 0x20, addData);
        // The header is built from the finished packet with the counter's value before the
        // increment below, so the header always matches the packet it is prepended to.
        byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
        sequence++;
        return CodecUtils.concat(cmdHeader, packet);
    }

    /**
     * Same six-byte layout as setDeviceTime, but fields come from the given date in the default
     * time zone instead of the current clock.
     */
    public static byte[] setDeviceTimeAt(Date date) {
        Calendar calendar = Calendar.getInstance();//日历对象
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);
        byte[] addData = new byte[]{(byte) (year % 100), (byte) month, (byte) day, (byte) hour, (byte) min, (byte) sec};
        byte[] packet = new PacketBuilder().buildPacket((byte) 2, (byte) 0x20, addData);
        byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
        sequence++;
        return CodecUtils.concat(cmdHeader, packet);
    }

    /**
     * Commands with no payload pass null to buildPacket; the frame is still numbered and the
     * counter advanced.
     */
    public static byte[] getFirmwareVersion() {
        byte[] packet = new PacketBuilder().buildPacket((byte) 1, (byte) 0x12, null);
        byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
        sequence++;
        return CodecUtils.concat(cmdHeader, packet);
    }

    public static byte[] setFirmwareUpdateStart() {
        byte[] packet = new PacketBuilder().buildPacket((byte) 1, (byte) 0x10, null);
        byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
        sequence++;
        return CodecUtils.concat(cmdHeader, packet);
    }

    /**
     * Only the low 8 bits of state are sent; 256 would go out as 0.
     */
    public static byte[] setTakePhotoState(int state) {
        byte[] addData = new byte[]{(byte) state};
        byte[] packet = new PacketBuilder().buildPacket((byte) 4, (byte) 0x46, addData);
        byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
        sequence++;
        return CodecUtils.concat(cmdHeader, packet);
    }

    public static byte[] setStepGoal(int step) {
        // Four little-endian bytes; the byte casts drop the higher bits, so no mask is needed. A
        // goal of 10000 (0x2710) becomes 10 27 00 00.
        byte[] addData = new byte[]{(byte) (step & 0xFF), (byte) (step >> 8), (byte) (step >> 16), (byte) (step >> 24)};
        byte[] packet = new PacketBuilder().buildPacket((byte) 2, (byte) 0x22, addData);
        byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
        sequence++;
        return CodecUtils.concat(cmdHeader, packet);
    }

    public static byte[] setFindDevice() {
        byte[] packet = new PacketBuilder().buildPacket((byte) 5, (byte) 0x50, null);
        byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
        sequence++;
        return CodecUtils.concat(cmdHeader, packet);
    }

    public static byte[] getDeviceConfiguration() {
        byte[] packet = new PacketBuilder().buildPacket((byte) 2, (byte) 0x2E, null);
        byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
        sequence++;
        return CodecUtils.concat(cmdHeader, packet);
    }

    /**
     * Always sends 25 bytes, five slots of five bytes each, whatever the list size: alarms past
     * the fifth are ignored and slots with no alarm stay all zero. A null list fails on size().
     */
    public static byte[] setAlarmClock(List<HashMap<String, Object>> alarms) {
        byte[] addData = new byte[25];
        int count = alarms.size() < 5 ? alarms.size() : 5;
        for (int i = 0; i < count; i++) {
            HashMap<String, Object> alarm = alarms.get(i);
            // Defaults used when a key is absent or holds a value of another type, for example a
            // Long hour keeps 9.
            int enable = 0;
            int hour = 9;
            int min = 0;
            int type = 0;
            String repeat = "0";
            if (alarm.containsKey("enable") && alarm.get("enable") instanceof Boolean && alarm.get("enable") != null) {
                enable = (boolean) alarm.get("enable") == true ? 1 : 0;
            }
            if (alarm.containsKey("hour") && alarm.get("hour") instanceof Integer && alarm.get("hour") != null) {
                hour = (int) alarm.get("hour");
            }
            if (alarm.containsKey("minute") && alarm.get("minute") instanceof Integer && alarm.get("minute") != null) {
                min = (int) alarm.get("minute");
            }
            if (alarm.containsKey("repeat") && alarm.get("repeat") instanceof String && alarm.get("repeat") != null) {
                repeat = (String) alarm.get("repeat");
            }
            if (alarm.containsKey("type") && alarm.get("type") instanceof Integer && alarm.get("type") != null) {
                type = (int) alarm.get("type");
            }
            // Slot order is hour, minute, repeat mask, type, enable; the repeat string is reduced
            // to one byte by CodecUtils.binaryStringToByte.
            byte[] slot = new byte[]{(byte) hour, (byte) min, CodecUtils.binaryStringToByte(repeat), (byte) type, (byte) enable};
            // Slot i occupies bytes i*5 to i*5+4, so the third alarm fills bytes 10 to 14.
            System.arraycopy(slot, 0, addData, i * 5, slot.length);
        }
        byte[] packet = new PacketBuilder().buildPacket((byte) 2, (byte) 0x21, addData);
        byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
        sequence++;
        return CodecUtils.concat(cmdHeader, packet);
    }

    /**
     * A null map returns null without sending, storing or touching the static fields. Otherwise
     * each field falls back to its default when missing or not an Integer.
     */
    public static byte[] setPersonalInfo(Context context, HashMap<String, Object> info) {
        if (info != null) {
            // These locals shadow the static weight and height fields; the statics are only
            // written explicitly below.
            int sex = 1, weight = 60, height = 170, age = 18, goal = 10000;
            if (info.containsKey("sex") && info.get("sex") instanceof Integer && info.get("sex") != null) {
                sex = (int) info.get("sex");
            }
            if (info.containsKey("weight") && info.get("weight") instanceof Integer && info.get("weight") != null) {
                weight = (int) info.get("weight");
            }
            if (info.containsKey("height") && info.get("height") instanceof Integer && info.get("height") != null) {
                height = (int) info.get("height");
            }
            if (info.containsKey("age") && info.get("age") instanceof Integer && info.get("age") != null) {
                age = (int) info.get("age");
            }
            if (info.containsKey("goal") && info.get("goal") instanceof Integer && info.get("goal") != null) {
                goal = (int) info.get("goal");
            }

            // Byte order differs from the lookup order: sex, age, height, weight, then the goal as
            // four little-endian bytes. Height, weight and age are single bytes, so values above
            // 255 wrap, e.g. 300 becomes 44.
            byte[] addData = new byte[]{(byte) sex, (byte) age, (byte) height, (byte) weight, (byte) (goal & 0xFF), (byte) (goal >> 8), (byte) (goal >> 16), (byte) (goal >> 24)};

            // Statics and stored values are updated before the frame is built, so they reflect
            // what was packed even if the frame is never sent.
            BluetoothSendManager.weight = weight;
            BluetoothSendManager.height = height;
            CodecUtils.saveObject(context, "height", height);
            CodecUtils.saveObject(context, "weight", weight);
            CodecUtils.saveObject(context, "age", age);
            CodecUtils.saveObject(context, "sex", sex);
            CodecUtils.saveObject(context, "goal", goal);

            byte[] packet = new PacketBuilder().buildPacket((byte) 2, (byte) 0x23, addData);
            byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
            sequence++;
            return CodecUtils.concat(cmdHeader, packet);
        } else {
            return null;
        }
    }

    /**
     * A null map returns null without using a sequence number; otherwise absent or mistyped keys
     * leave their field 0 and the repeat string "0".
     */
    public static byte[] setDeviceSendentaryReminder(HashMap<String, Object> info) {
        if (info != null) {
            int enable = 0, start = 0, end = 0, time = 0, threshold = 0;
            String repeat = "0";
            if (info.containsKey("enable") && info.get("enable") instanceof Boolean && info.get("enable") != null) {
                enable = (boolean) info.get("enable") == true ? 1 : 0;
            }
            if (info.containsKey("start") && info.get("start") instanceof Integer && info.get("start") != null) {
                start = (int) info.get("start");
            }
            if (info.containsKey("end") && info.get("end") instanceof Integer && info.get("end") != null) {
                end = (int) info.get("end");
            }
            if (info.containsKey("repeat") && info.get("repeat") instanceof String && info.get("repeat") != null) {
                repeat = (String) info.get("repeat");
            }
            if (info.containsKey("threshold") && info.get("threshold") instanceof Integer && info.get("threshold") != null) {
                threshold = (int) info.get("threshold");
            }
            if (info.containsKey("time") && info.get("time") instanceof Integer && info.get("time") != null) {
                time = (int) info.get("time");
            }

            // Eight bytes: enable, start, end, repeat mask, then time and threshold as two
            // little-endian bytes each; a time of 300 (0x012C) becomes 2C 01.
            byte[] addData = new byte[]{(byte) enable, (byte) start, (byte) end, CodecUtils.binaryStringToByte(repeat), (byte) (time & 0xFF), (byte) (time >> 8), (byte) (threshold & 0xFF), (byte) (threshold >> 8)};

            byte[] packet = new PacketBuilder().buildPacket((byte) 2, (byte) 0x25, addData);
            byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
            sequence++;
            return CodecUtils.concat(cmdHeader, packet);
        } else {
            return null;
        }
    }

    /**
     * Same null handling and defaults as the sedentary reminder; start and end are split into hour
     * and minute bytes here.
     */
    public static byte[] setDeviceDrinkWaterReminder(HashMap<String, Object> info) {
        if (info != null) {
            int enable = 0, startHour = 0, startMin = 0, endHour = 0, endMin = 0, interval = 0;
            String repeat = "0";
            if (info.containsKey("enable") && info.get("enable") instanceof Boolean && info.get("enable") != null) {
                enable = (boolean) info.get("enable") == true ? 1 : 0;
            }
            if (info.containsKey("startHour") && info.get("startHour") instanceof Integer && info.get("startHour") != null) {
                startHour = (int) info.get("startHour");
            }
            if (info.containsKey("startMin") && info.get("startMin") instanceof Integer && info.get("startMin") != null) {
                startMin = (int) info.get("startMin");
            }
            if (info.containsKey("endHour") && info.get("endHour") instanceof Integer && info.get("endHour") != null) {
                endHour = (int) info.get("endHour");
            }
            if (info.containsKey("endMin") && info.get("endMin") instanceof Integer && info.get("endMin") != null) {
                endMin = (int) info.get("endMin");
            }
            if (info.containsKey("repeat") && info.get("repeat") instanceof String && info.get("repeat") != null) {
                repeat = (String) info.get("repeat");
            }
            if (info.containsKey("interval") && info.get("interval") instanceof Integer && info.get("interval") != null) {
                interval = (int) info.get("interval");
            }

            // Eight bytes: enable, start hour, start minute, end hour, end minute, repeat mask,
            // then interval as two little-endian bytes.
            byte[] addData = new byte[]{(byte) enable, (byte) startHour, (byte) startMin, (byte) endHour, (byte) endMin, CodecUtils.binaryStringToByte(repeat), (byte) (interval & 0xFF), (byte) (interval >> 8)};

            byte[] packet = new PacketBuilder().buildPacket((byte) 2, (byte) 0x28, addData);
            byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
            sequence++;
            return CodecUtils.concat(cmdHeader, packet);
        } else {
            return null;
        }
    }

    /**
     * Five bytes: enable flag, then start and end as hour and minute bytes; a null map returns
     * null and consumes no sequence number.
     */
    public static byte[] setDeviceDisturb(HashMap<String, Object> info) {
        if (info != null) {
            int enable = 0, startHour = 0, startMin = 0, endHour = 0, endMin = 0;
            if (info.containsKey("enable") && info.get("enable") instanceof Boolean && info.get("enable") != null) {
                enable = (boolean) info.get("enable") == true ? 1 : 0;
            }
            if (info.containsKey("startHour") && info.get("startHour") instanceof Integer && info.get("startHour") != null) {
                startHour = (int) info.get("startHour");
            }
            if (info.containsKey("startMin") && info.get("startMin") instanceof Integer && info.get("startMin") != null) {
                startMin = (int) info.get("startMin");
            }
            if (info.containsKey("endHour") && info.get("endHour") instanceof Integer && info.get("endHour") != null) {
                endHour = (int) info.get("endHour");
            }
            if (info.containsKey("endMin") && info.get("endMin") instanceof Integer && info.get("endMin") != null) {
                endMin = (int) info.get("endMin");
            }

            byte[] addData = new byte[]{(byte) enable, (byte) startHour, (byte) startMin, (byte) endHour, (byte) endMin};

            byte[] packet = new PacketBuilder().buildPacket((byte) 2, (byte) 0x2A, addData);
            byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
            sequence++;
            return CodecUtils.concat(cmdHeader, packet);
        } else {
            return null;
        }
    }

    /**
     * Shares command 6 and sub-command 0x60 with setDeviceNotificationData; here the payload is
     * only the single mode byte.
     */
    public static byte[] setDeviceAlertMode(int mode) {
        byte[] addData = new byte[]{(byte) mode};

        byte[] packet = new PacketBuilder().buildPacket((byte) 6, (byte) 0x60, addData);
        byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
        sequence++;
        return CodecUtils.concat(cmdHeader, packet);
    }

    /**
     * Splits time on "-" into up to six numeric fields: year, month, day, hour, minute, second.
     * Missing trailing fields stay 0, and 2000 is subtracted from the first before it is cut to
     * one byte. A string with no dash returns null without a sequence number; a non-numeric field
     * throws NumberFormatException and a null string fails on contains.
     */
    public static byte[] getDeviceHealthData(int type, String time) {
        if (time.contains("-")) {
            String date[] = time.split("-");

            int year = 0, month = 0, day = 0, hour = 0, minute = 0, second = 0;

            if (date.length >= 1) {
                year = Integer.parseInt(date[0]) - 2000;
            }
            if (date.length >= 2) {
                month = Integer.parseInt(date[1]);
            }
            if (date.length >= 3) {
                day = Integer.parseInt(date[2]);
            }
            if (date.length >= 4) {
                hour = Integer.parseInt(date[3]);
            }
            if (date.length >= 5) {
                minute = Integer.parseInt(date[4]);
            }
            if (date.length >= 6) {
                second = Integer.parseInt(date[5]);
            }

            // The request type precedes the six time bytes, giving a seven-byte payload.
            byte[] addData = new byte[]{(byte) type, (byte) year, (byte) month, (byte) day, (byte) hour, (byte) minute, (byte) second};

            byte[] packet = new PacketBuilder().buildPacket((byte) 10, (byte) 0xA0, addData);
            byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
            sequence++;
            return CodecUtils.concat(cmdHeader, packet);
        } else {
            return null;
        }
    }

    public static byte[] getDeviceRealData(int type) {
        // Only types 2 and 3 produce a frame; any other value returns null and leaves the counter
        // unchanged.
        if (type == 2 || type == 3) {
            byte[] addData = new byte[]{(byte) type};
            byte[] packet = new PacketBuilder().buildPacket((byte) 10, (byte) 0xB0, addData);
            byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
            sequence++;
            return CodecUtils.concat(cmdHeader, packet);
        }
        return null;
    }

    public static byte[] setDeviceMeteorological(int unit, int dis, int wind) {
        // unit is one byte; dis and wind are each two little-endian bytes, so values above 65535
        // lose their upper bits.
        byte[] addData = new byte[]{(byte) unit, (byte) (dis & 0xFF), (byte) (dis >> 8), (byte) (wind & 0xFF), (byte) (wind >> 8)};
        byte[] packet = new PacketBuilder().buildPacket((byte) 14, (byte) 0xE1, addData);
        byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
        sequence++;
        return CodecUtils.concat(cmdHeader, packet);
    }

    /**
     * One entry of three bytes each (low temperature, high temperature, code), or four with the
     * current temperature when entry 0 has one, is written per argument; a null entry leaves its bytes zero, and a null or empty array returns null without
     * using a sequence number.
     */
    public static byte[] setDeviceWeatherData(HashMap<String, Object>... infos) {
        if (infos != null && infos.length > 0) {
            byte cur_exists = 0;
            // Sized for the three-byte layout first; it is replaced below only while handling
            // entry 0, before anything has been written, so no data is lost.
            byte[] addData = new byte[infos.length * 3];
            for (int i = 0; i < infos.length; i++) {
                if (infos[i] != null) {
                    HashMap<String, Object> info = infos[i];
                    // Each entry starts from zeros, so a missing or non-Integer key sends 0 for
                    // that field.
                    int lowTem = 0, highTem = 0, code = 0, curTem = 0;
                    if (info.containsKey("lowTem") && info.get("lowTem") instanceof Integer && info.get("lowTem") != null) {
                        lowTem = (int) info.get("lowTem");
                    }
                    if (info.containsKey("highTem") && info.get("highTem") instanceof Integer && info.get("highTem") != null) {
                        highTem = (int) info.get("highTem");
                    }
                    if (info.containsKey("code") && info.get("code") instanceof Integer && info.get("code") != null) {
                        code = (int) info.get("code");
                    }
                    if (info.containsKey("curTem") && info.get("curTem") instanceof Integer && info.get("curTem") != null) {
                        curTem = (int) info.get("curTem");
                        // only a current temperature in the first entry switches to the larger layout
                        if (i == 0) {
                            addData = new byte[infos.length * 4];
                            cur_exists = 1;
                        }
                    }

                    // Negative temperatures go out as two's complement bytes, e.g. -5 becomes
                    // 0xFB.
                    // Each entry starts at the stride of the layout in force.
                    int stride = cur_exists == 1 ? 4 : 3;
                    // With two entries and a current temperature in entry 0, the array is 8 bytes
                    // and entry 1 starts at byte 4; without it, 6 bytes and entry 1 starts at byte
                    // 3.
                    addData[i * stride] = (byte) lowTem;
                    addData[i * stride + 1] = (byte) highTem;
                    addData[i * stride + 2] = (byte) code;
                    // Later entries' curTem values are written only when entry 0 selected the
                    // four-byte layout; otherwise they are read but not sent.
                    if (cur_exists == 1) {
                        addData[i * stride + 3] = (byte) curTem;
                    }
                }
            }
            byte[] packet = new PacketBuilder().buildPacket((byte) 3, (byte) 0x30, addData);
            byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
            sequence++;
            return CodecUtils.concat(cmdHeader, packet);
        } else {
            return null;
        }
    }

    /**
     * Six single bytes: enable, start hour, start minute, end hour, end minute, interval; interval
     * values above 255 wrap. A null map returns null without using a sequence number.
     */
    public static byte[] setDeviceAutoHeartMonitor(HashMap<String, Object> info) {
        if (info != null) {
            int enable = 0, startHour = 0, startMin = 0, endHour = 0, endMin = 0, interval = 0;
            if (info.containsKey("enable") && info.get("enable") instanceof Boolean && info.get("enable") != null) {
                enable = (boolean) info.get("enable") == true ? 1 : 0;
            }
            if (info.containsKey("startHour") && info.get("startHour") instanceof Integer && info.get("startHour") != null) {
                startHour = (int) info.get("startHour");
            }
            if (info.containsKey("startMin") && info.get("startMin") instanceof Integer && info.get("startMin") != null) {
                startMin = (int) info.get("startMin");
            }
            if (info.containsKey("endHour") && info.get("endHour") instanceof Integer && info.get("endHour") != null) {
                endHour = (int) info.get("endHour");
            }
            if (info.containsKey("endMin") && info.get("endMin") instanceof Integer && info.get("endMin") != null) {
                endMin = (int) info.get("endMin");
            }
            if (info.containsKey("interval") && info.get("interval") instanceof Integer && info.get("interval") != null) {
                interval = (int) info.get("interval");
            }

            byte[] addData = new byte[]{(byte) enable, (byte) startHour, (byte) startMin, (byte) endHour, (byte) endMin, (byte) interval};

            byte[] packet = new PacketBuilder().buildPacket((byte) 2, (byte) 0x2C, addData);
            byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
            sequence++;
            return CodecUtils.concat(cmdHeader, packet);
        } else {
            return null;
        }
    }

    public static byte[] setDeviceUnit(int unitType, int timeFormat) {
        byte[] addData = new byte[]{(byte) unitType, (byte) timeFormat};

        // Two bytes, the unit type then the time format, each taken as its low 8 bits.
        byte[] packet = new PacketBuilder().buildPacket((byte) 2, (byte) 0x01, addData);
        byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
        sequence++;
        return CodecUtils.concat(cmdHeader, packet);
    }

    public static byte[] setDeviceGesture(int type, boolean left, boolean right) {
        // The booleans become 1 or 0 after the type byte.
        byte[] addData = new byte[]{(byte) type, (byte) (left ? 1 : 0), (byte) (right ? 1 : 0)};
        byte[] packet = new PacketBuilder().buildPacket((byte) 4, (byte) 0x4A, addData);
        byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
        sequence++;
        return CodecUtils.concat(cmdHeader, packet);
    }

    public static byte[] setSystemData(Context context) {
        // Reads the phone's 12/24-hour setting; a null or empty value is treated as "24", and only
        // the exact string "12" sets the flag byte to 1.
        String is_12_24 = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
        is_12_24 = TextUtils.isEmpty(is_12_24) ? "24" : is_12_24;
        String language = CodecUtils.getLanguage2();
        Log.e("language", language);
        // The checks run in order and the first match wins; only "zh" needs an exact match, the
        // rest use contains, and anything unmatched keeps 24. For example "en" gives 1, "iw" gives
        // 15 and "ko" falls through to 24.
        int languageCode = 24;
        if (language.equals("zh")) {
            languageCode = 0;
        } else if (language.contains("en")) {
            languageCode = 1;
        } else if (language.contains("ru")) {
            languageCode = 2;
        } else if (language.contains("es")) {
            languageCode = 3;
        } else if (language.contains("de")) {
            languageCode = 4;
        } else if (language.contains("it")) {
            languageCode = 5;
        } else if (language.contains("fr")) {
            languageCode = 6;
        } else if (language.contains("pt")) {
            languageCode = 7;
        } else if (language.contains("pl")) {
            languageCode = 8;
        } else if (language.contains("nl")) {
            languageCode = 9;
        } else if (language.contains("el")) {
            languageCode = 10;
        } else if (language.contains("tr")) {
            languageCode = 11;
        } else if (language.contains("ro")) {
            languageCode = 12;
        } else if (language.contains("ja")) {
            languageCode = 13;
        } else if (language.contains("iw")) {
            languageCode = 15;
        } else if (language.contains("da")) {
            languageCode = 16;
        } else if (language.contains("sr")) {
            languageCode = 17;
        } else if (language.contains("sv")) {
            languageCode = 18;
        } else if (language.contains("cs")) {
            languageCode = 19;
        } else if (language.contains("sk")) {
            languageCode = 20;
        } else if (language.contains("hu")) {
            languageCode = 21;
        } else if (language.contains("ar")) {
            languageCode = 22;
        } else if (language.contains("bg")) {
            languageCode = 23;
        } else {
            languageCode = 24;
        }
        // Four bytes: language code, 12-hour flag, then the fixed values 60 and 0. Command 39 is
        // 0x27.
        byte[] addData = new byte[]{(byte) languageCode, (byte) (is_12_24.equals("12") ? 1 : 0), (byte) 60, (byte) 0};

        byte[] packet = new PacketBuilder().buildPacket((byte) 2, (byte) 39, addData);
        byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
        sequence++;
        return CodecUtils.concat(cmdHeader, packet);
    }

    /**
     * Sends the same four-byte layout and command as setSystemData, but with a caller-supplied
     * language code and a flag that writes 1 when true; setSystemData writes 1 only when the
     * system setting is "12".
     */
    public static byte[] setSystemUserCommandLanguageCode(int language, boolean is_12_24) {
        byte[] addData = new byte[]{(byte) language, (byte) (is_12_24 ? 0x01 : 0x00), (byte) 60, (byte) 0};

        byte[] packet = new PacketBuilder().buildPacket((byte) 2, (byte) 39, addData);
        byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
        sequence++;
        return CodecUtils.concat(cmdHeader, packet);
    }

    public static byte[] setBindDevice() {
        // Thirteen zero bytes; the payload content is fixed, only the sequence number differs
        // between calls.
        byte[] addData = new byte[13];

        byte[] packet = new PacketBuilder().buildPacket((byte) 4, (byte) 68, addData);
        byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
        sequence++;
        return CodecUtils.concat(cmdHeader, packet);
    }

    public static byte[] setDeviceNotificationData(int type, String notificationString) {
        // Text is converted with CodecUtils.toHalfWidth before encoding. The charset name depends
        // on the API level: "UnicodeLittleUnmarked" from O_MR1 on, "Unicode" before.
        notificationString = CodecUtils.toHalfWidth(notificationString);
        byte[] bytes = null;
        try {
            bytes = notificationString.getBytes(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 ? "UnicodeLittleUnmarked" : "Unicode");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The type byte comes first, then the encoded text; with the little-endian charset, "Hi"
        // gives 48 00 69 00 and a five-byte payload.
        byte[] addData = new byte[bytes.length + 1];
        addData[0] = (byte) type;
        System.arraycopy(bytes, 0, addData, 1, bytes.length);

        byte[] packet = new PacketBuilder().buildPacket((byte) 6, (byte) 0x60, addData);
        byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
        sequence++;
        return CodecUtils.concat(cmdHeader, packet);
    }

    public static byte[] setFactoryReset() {
        byte[] packet = new PacketBuilder().buildPacket((byte) 0xC, (byte) 0xC7, null);
        byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
        sequence++;
        return CodecUtils.concat(cmdHeader, packet);
    }

    /**
     * Sends any command pair with the payload passed through untouched; cmd and subCmd keep only
     * their low 8 bits.
     */
    public static byte[] setCustomizeCommandData(int cmd, int subCmd, byte[] addData) {
        byte[] packet = new PacketBuilder().buildPacket((byte) cmd, (byte) subCmd, addData);
        byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
        sequence++;
        return CodecUtils.concat(cmdHeader, packet);
    }

    /**
     * 同步运动数据
     * step 步数
     * heat 热量
     * distance 距离
     * sport_time 运动时间
     */
    public static byte[] BLE_COMMAND_a2d_synMotionSetting_pack(int step, int heat, int distance, int sport_time) {
        // Step takes three little-endian bytes, so values of 2^24 or more lose their top byte;
        // 70000 (0x011170) becomes 70 11 01. Heat is one byte, distance and sport time four each.
        byte[] addData = new byte[]{
                (byte) (step & 0xFF), (byte) (step >> 8 & 0xFF), (byte) (step >> 16 & 0xFF),//步数
                (byte) heat,//热量
                (byte) (distance & 0xFF), (byte) (distance >> 8 & 0xFF), (byte) (distance >> 16 & 0xFF), (byte) (distance >> 24 & 0xFF),//距离
                (byte) (sport_time & 0xFF), (byte) (sport_time >> 8 & 0xFF), (byte) (sport_time >> 16 & 0xFF), (byte) (sport_time >> 24 & 0xFF)//运动时间
        };

        // Uses the same command pair as setStepGoal but with a 12-byte payload instead of 4.
        byte[] packet = new PacketBuilder().buildPacket((byte) 2, (byte) 0x22, addData);
        byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
        sequence++;
        return CodecUtils.concat(cmdHeader, packet);
    }


    public static byte[] BLE_COMMAND_a2d_setUnBindDevice_pack() {
        byte[] packet = new PacketBuilder().buildPacket((byte) 0x04, (byte) 0x42, null);
        byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
        sequence++;
        return CodecUtils.concat(cmdHeader, packet);
    }

    public static byte[] BLE_COMMAND_a2d_setsleeptime_pack(int begin_hour, int begin_min, int end_hour, int end_min, int device_sleep, int deep_sleep) {
        // Six single bytes in argument order; hours and minutes are not range-checked here.
        byte[] addData = new byte[]{(byte) begin_hour, (byte) begin_min, (byte) end_hour, (byte) end_min, (byte) device_sleep, (byte) deep_sleep};
        byte[] packet = new PacketBuilder().buildPacket((byte) 0x02, (byte) 0x31, addData);
        byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
        sequence++;
        return CodecUtils.concat(cmdHeader, packet);
    }

    public static byte[] setDeviceDualValue(int type, int is_on) {
        byte[] addData = new byte[]{(byte) type, (byte) is_on};
        byte[] packet = new PacketBuilder().buildPacket((byte) 0x02, (byte) 0x24, addData);
        byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
        sequence++;
        return CodecUtils.concat(cmdHeader, packet);
    }

    public static byte[] BLE_COMMAND_a2d_setFlashCommand_pack(int command, int data) {
        // Unlike most builders, data is written big-endian after the command byte: 0x01020304
        // becomes 01 02 03 04.
        byte[] addData = new byte[5];
        addData[0] = (byte) command;
        addData[1] = (byte) ((data >> 24) & 0xFF);
        addData[2] = (byte) ((data >> 16) & 0xFF);
        addData[3] = (byte) ((data >> 8) & 0xFF);
        addData[4] = (byte) (data & 0xFF);
        byte[] packet = new PacketBuilder().buildPacket((byte) 0x14, (byte) 1, addData);
        byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
        sequence++;
        return CodecUtils.concat(cmdHeader, packet);
    }

    /**
     * The chunk gets an 8-byte big-endian header: current index, total count and chunk length as
     * 16-bit values, then the chunk's CRC-8 in 16 bits. Indices above 65535 keep only
     * their low 16 bits. A 200-byte chunk carries length bytes 00 C8.
     */
    public static byte[] BLE_COMMAND_a2d_sendFlashData_pack(int current_index, int sum_index, byte[] addData) {
        byte[] sendData = new byte[8 + addData.length];
        // The CRC covers only the chunk bytes, not the 8-byte header built around it.
        int crc = CodecUtils.crc8(addData);
        sendData[0] = (byte) ((current_index >> 8) & 0xFF);
        sendData[1] = (byte) (current_index & 0xFF);
        sendData[2] = (byte) ((sum_index >> 8) & 0xFF);
        sendData[3] = (byte) (sum_index & 0xFF);
        sendData[4] = (byte) ((addData.length >> 8) & 0xFF);
        sendData[5] = (byte) (addData.length & 0xFF);
        sendData[6] = (byte) ((crc >> 8) & 0xFF);
        sendData[7] = (byte) (crc & 0xFF);

        // The chunk follows the header unchanged; a null chunk fails earlier on addData.length.
        System.arraycopy(addData, 0, sendData, 8, addData.length);

        byte[] packet = new PacketBuilder().buildPacket((byte) 0x14, (byte) 3, sendData);
        byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
        sequence++;
        return CodecUtils.concat(cmdHeader, packet);
    }

    public static byte[] BLE_COMMAND_a2d_inquireFlashCommand_pack(int type) {
        byte[] addData = new byte[1];
        // The mask keeps only the low byte of type, the same result as a plain byte cast.
        addData[0] = (byte) (type & 0xFF);
        byte[] packet = new PacketBuilder().buildPacket((byte) 0x14, (byte) 5, addData);
        byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
        sequence++;
        return CodecUtils.concat(cmdHeader, packet);
    }

    public static byte[] setDeviceFlagValue(int type, byte is_on) {
        // is_on is already a byte and goes out as given after the type byte.
        byte[] addData = new byte[]{(byte) type, is_on};
        byte[] packet = new PacketBuilder().buildPacket((byte) 0x14, (byte) 7, addData);
        byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
        sequence++;
        return CodecUtils.concat(cmdHeader, packet);
    }

    public static byte[] BLE_COMMAND_a2d_transferData_pack(byte[] addData) {
        // Passes the payload through unchanged under command 0x14, sub-command 32.
        byte[] packet = new PacketBuilder().buildPacket((byte) 0x14, (byte) 32, addData);
        byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
        sequence++;
        return CodecUtils.concat(cmdHeader, packet);
    }

    public static byte[] BLE_COMMAND_a2d_AQI_pack(int aqi, byte tem, byte hum, int des) {
        // aqi and des are two little-endian bytes each; tem and hum go out as given. An aqi of 300
        // (0x012C) becomes 2C 01.
        byte[] datas = new byte[]{(byte) (aqi & 0xFF), (byte) (aqi >> 8 & 0xFF), tem, hum, (byte) (des & 0xFF), (byte) (des >> 8 & 0xFF)};
        byte[] packet = new PacketBuilder().buildPacket((byte) 0x03, (byte) 0x37, datas);
        byte[] cmdHeader = CommandBuilder.buildCommand(sequence, packet);
        sequence++;
        return CodecUtils.concat(cmdHeader, packet);
    }

    /**
     * Year, month and day come from the time argument through DateUtils, while hour and minute
     * come from the phone's current clock and seconds from the current epoch time. The frame
     * therefore mixes the requested date with the present time of day.
     */
    public static byte[] BLE_COMMAND_a2d_getOxygen_pack(long time) {
        int sec = (int) (System.currentTimeMillis() / 1000 % 60);
        int year = DateUtils.getYear(time), month = DateUtils.getMonth(time), day = DateUtils.getDay(time);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        // Request type 7 leads, then the same time layout as getDeviceHealthData, sent under the
        // same command pair (10, 160 = 0xA0).
        byte[] timeBuf = new byte[]{7, (byte) (year - 2000), (byte) month, (byte) day, (byte) hour, (byte) minute, (byte) sec};
        byte[] packet = new PacketBuilder().buildPacket((byte) 10, (byte) 160, timeBuf);
        // Header and packet are joined before the increment, but the header still gets the
        // pre-increment sequence value as in every other builder.
        packet = CodecUtils.concat(CommandBuilder.buildCommand(sequence, packet), packet);
        sequence++;
        return packet;
    }

}
