/*
 * Static helpers for byte and bit work, plus a few string utilities. They cover a CRC-8, big- and
 * little-endian int and float conversions, bit strings, hex, locale and time-zone strings, version
 * comparison and object storage. CommandBuilder uses crc8 for its frame checksum. saveObject and
 * loadObject form a pair: an object is Java-serialized and hex-encoded with bytesToHex under a key
 * in the sdk_info preferences, then decoded with hexToBytes and deserialized. The only mutable
 * state is the static sdkVersion.
 */
package com.belvinor.bluetooth.command;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.TimeZone;

public class CodecUtils {

    public static String getSdkVersion() {
        return CodecUtils.sdkVersion;
    }

    public static void setSdkVersion(String _sdkVersion) {
        CodecUtils.sdkVersion = _sdkVersion;
    }

    /**
     * Static, so one value is shared by every caller; it reads as an empty string until
     * setSdkVersion runs.
     */
    private static String sdkVersion = "";

    /**
     * A null argument counts as empty. If both are null or empty, the result is null rather than a
     * zero-length array: concat(null, {}) -> null, and concat({1}, null) -> {1}.
     */
    public static byte[] concat(byte[] first, byte[] second) {
        int firstLen = first != null ? first.length : 0;
        int secondLen = second != null ? second.length : 0;
        int totalLen = firstLen + secondLen;

        byte[] result = totalLen > 0 ? new byte[totalLen] : null;
        if (firstLen > 0)
            System.arraycopy(first, 0, result, 0, firstLen);

        if (secondLen > 0)
            System.arraycopy(second, 0, result, firstLen, secondLen);

        return result;

    }

    /**
     * LSB-first CRC-8. The register starts at 0xFF and each byte is XORed into it. Then come eight
     * right shifts, each XORing in 0xB8 when the bit shifted out was 1. There is no final XOR, so
     * the result stays in 0..255. An empty buffer gives 0xFF. Example: {0x01} starts at 0xFE and
     * ends at 0x47.
     */
    public static int crc8(byte[] buffer) {
        int crc = 0xFF;

        for (byte b : buffer) {
            crc = b & 0xFF ^ crc;
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x01) != 0)
                    crc = crc >> 1 ^ 0xb8;
                else
                    crc = crc >> 1;
            }
        }
        return crc;
    }

    /**
     * Returns all eight bits of b, least significant first. Shifting right and back left changes b
     * only when bit 0 is set, and that bit is prepended. The prepending builds
     * most-significant-first order, which reverse2 then flips. Example: 5 -> "10100000".
     * Arithmetic shifts keep the lower bits, so negative bytes work too.
     */
    public static String byteToBits(byte b) {
        String returnString = "";
        for (int i = 0; i < 8; i++) {
            byte temp = b;
            b = (byte) (b >> 1);
            b = (byte) (b << 1);
            if (b == temp) {
                returnString = "0" + returnString;
            } else {
                returnString = "1" + returnString;
            }
            b = (byte) (b >> 1);
        }
        return reverse2(returnString);
    }

    /**
     * 将byte的低7位转为二进制字符串
     */
    public static String byteToBinaryString(byte bytes) {
        // Adding 256 forces nine binary digits, and substring(2) drops that forced 1 together with
        // bit 7. Example: 0x85 -> 389 -> "110000101" -> "0000101".
        String bval = Integer.toBinaryString((bytes & 0xFF) + 256);
        return bval.substring(2);
    }

    /**
     * 字符串反转
     */
    public static String reverse2(String str) {
        StringBuffer sb = new StringBuffer(str);
        return sb.reverse().toString();
    }

    /**
     * Big-endian read of four bytes starting at index, which needs index + 3 inside the array.
     * Each byte is sign-extended when promoted, so the masks keep only its eight bits. Example:
     * {0x00,0x00,0x01,0xFF} -> 511.
     */
    public static int readInt(final byte[] buffer, final int index) {
        final int b0 = (buffer[index + 0] << 24) & 0xFF000000;
        final int b1 = (buffer[index + 1] << 16) & 0x00FF0000;
        final int b2 = (buffer[index + 2] << 8) & 0x0000FF00;
        final int b3 = (buffer[index + 3]) & 0x000000FF;
        return b0 | b1 | b2 | b3;
    }

    /**
     * Same result as readInt(buffer, 0).
     */
    public static int readInt(final byte[] buffer) {
        final int b0 = (buffer[0] & 0xFF) << 24;
        final int b1 = (buffer[1] & 0xFF) << 16;
        final int b2 = (buffer[2] & 0xFF) << 8;
        final int b3 = (buffer[3] & 0xFF);
        return b3 | b2 | b1 | b0;
    }

    public static float readFloat(final byte[] buffer, final int index) {
        // Reinterprets the big-endian int as IEEE 754 float bits: {0x3F,0x80,0x00,0x00} -> 1.0f.
        return Float.intBitsToFloat(readInt(buffer, index));
    }

    /**
     * Little-endian counterpart of readFloat: buffer[index] is the lowest byte.
     */
    public static float readLittleEndianFloat(final byte[] buffer, final int index) {
        // The final (int) cast keeps only the low 32 bits, so sign extension in the long values
        // drops out: {0x00,0x00,0x80,0x3F} -> 1.0f.
        final long b0 = (buffer[index + 0] & 0xFF);
        final long b1 = ((long) buffer[index + 1] << 8) & 0x0000FF00;
        final long b2 = ((long) buffer[index + 2] << 16) & 0x00FF0000;
        final long b3 = ((long) buffer[index + 3] << 24) & 0xFF000000;

        return Float.intBitsToFloat((int) (b3 | b2 | b1 | b0));
    }

    public static long bytesToLong(byte[] array) {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        // Up to eight bytes, big-endian: a shorter array fills the low-order end.
        buffer.position(8 - array.length);
        buffer.put(array, 0, array.length);
        buffer.flip();//need flip
        // flip sets the limit to 8 and rewinds to 0, so getLong reads the zero-filled high bytes
        // followed by the array: {0x01,0x00} -> 256. An array longer than eight bytes fails
        // earlier, because position() rejects a negative value.
        return buffer.getLong();
    }

    public static String getLanguage2() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Like getLanguage2, this reads the current default locale on every call; it is empty when the
     * locale has no country.
     */
    public static String getCountry2() {
        return Locale.getDefault().getCountry();
    }

    /**
     * 全角转半角
     */
    public static String toHalfWidth(String inputString) {
        // Maps the ideographic space to an ASCII space, and U+FF01..U+FF5E down by 0xFEE0 to ASCII
        // 0x21..0x7E. Example: 'Ａ' (65313) -> 'A' (65). Every other char is left as it is.
        char[] chars = inputString.toCharArray();
        for (int index = 0; index < chars.length; ++index) {
            if (chars[index] == '　') {
                chars[index] = ' ';
            } else if (chars[index] > 65280 && chars[index] < 65375) {
                chars[index] = (char) (chars[index] - 65248);
            }
        }
        return new String(chars);
    }

    /**
     * Whole hours of the default zone's raw offset, which excludes daylight saving, with no GMT
     * prefix: UTC+8 -> "8", UTC-5 -> "-5", UTC+5:30 -> "5".
     */
    public static String getTimeZoneOffset() {
        return formatOffset(false, false, TimeZone.getDefault().getRawOffset());
    }

    /**
     * Formats an offset in milliseconds as a string with the UTC offset of a
     * {@code TimeZone}. For example, -28800000 (i.e. GMT-8) will be formatted as
     * "-8" or "GMT-8:00" (depending on the options).
     *
     * @param includeGmt  an {@code boolean} indicating whether to include the "GMT"
     *                    prefix.
     * @param includeMinutes
     *                    an {@code boolean} indicating whether to include the minutes
     *                    of the offset.
     * @param offsetMillis the offset in milliseconds.
     * @return the string representation of the offset.
     */
    private static String formatOffset(boolean includeGmt, boolean includeMinutes, int offsetMillis) {
        // Integer division drops the seconds. The sign is then split off so hours and minutes come
        // from a positive value: -19800000 -> 330 minutes, sign "-" -> "-5" or "GMT-5:30".
        int offset = offsetMillis / 60000;
        String sign = "";
        if (offset < 0) {
            sign = "-";
            offset = -offset;
        }
        StringBuilder builder = new StringBuilder(9);

        if (includeGmt) {
            builder.append("GMT");
        }

        builder.append(sign);

        // Hours use pad 0 and are never zero-filled; minutes use pad 2, so 5 becomes "05".
        appendPadded(builder, 0, offset / 60);
        if (includeMinutes) {
            builder.append(':');
            appendPadded(builder, 2, offset % 60);
        }

        return builder.toString();
    }
    /**
     * Left-pads with zeros up to pad characters and adds nothing when the number is already that
     * wide: pad 2 with 7 -> "07", with 45 -> "45".
     */
    private static void appendPadded(StringBuilder builder, int pad, int digit) {
        String str = Integer.toString(digit);
        for (int i = 0; i < pad - str.length(); i++) {
            builder.append('0');
        }
        builder.append(str);
    }

    /**
     * 将一个十进制的数转换出7位2进制字符串
     */
    public static String toBitString(int data) {
        String bitString = "";

        // Bits 6 down to 0, most significant first, so higher bits are ignored: 5 and 133 both
        // give "0000101".
        for (int i = 6; i >= 0; i--) {
            bitString += (data >>> i) & 1;
        }

        return bitString;
    }

    /**
     * 全是0和1时按二进制解析，否则按十进制解析
     */
    public static int parseBinaryOrDecimal(String data) {
        // Any character other than 0 or 1 selects decimal, so "10" gives 2 but "12" gives 12. An
        // empty string takes the binary branch, where Integer.parseInt throws
        // NumberFormatException.
        char[] ch = data.toCharArray();
        boolean flag = false;
        for (int i = 0; i < ch.length; i++) {
            if (ch[i] != '0' && ch[i] != '1') {
                flag = true;
                break;
            }
        }

        int n = 0;
        if (flag) {
            n = Integer.parseInt(data);
        } else {
            n = Integer.parseInt(data, 2);
        }
        return n;
    }

    public static byte binaryStringToByte(String string) {
        // Characters 0..6 are bits 0..6, least significant first, so "1010000" -> 5. Characters
        // after index 6, and any character other than 1, add nothing, so the result is at most
        // 127.
        char[] ch = string.toCharArray();
        int n = 0;
        for (int i = 0; i < ch.length; i++) {
            if (ch[i] == '1') {
                if (i == 0)
                    n += 1;
                if (i == 1)
                    n += 2;
                if (i == 2)
                    n += 4;
                if (i == 3)
                    n += 8;
                if (i == 4)
                    n += 16;
                if (i == 5)
                    n += 32;
                if (i == 6)
                    n += 64;
            }
        }
        return (byte) n;
    }

    /**
     * Inverse of binaryStringToByte: seven characters, character i being bit i, e.g. 5 ->
     * "1010000".
     */
    public static String parseRepeat(byte repeat) {
        StringBuilder builder = new StringBuilder(7);
        // Bit 7 is never emitted, so -128 and 0 both give "0000000".
        for (int i = 0; i < 7; i++) {
            builder.append((repeat >> i & 1) == 1 ? '1' : '0');
        }
        return builder.toString();
    }

    /**
     * Shared by saveObject and loadObject, so a key is only found by loadObject in this file.
     */
    private static final String PREFS_NAME = "sdk_info";

    public static void saveObject(Context context, String key, Object obj) {
        try {
            // 保存对象
            SharedPreferences.Editor sharedata = context.getSharedPreferences(PREFS_NAME, 0)
                    .edit();
            // 先将序列化结果写到byte缓存中，其实就分配一个内存空间
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // obj must be Serializable. Otherwise writeObject throws NotSerializableException, an
            // IOException, which is caught below, so nothing is stored. Mode 0 above is
            // MODE_PRIVATE.
            ObjectOutputStream os = new ObjectOutputStream(bos);
            // 将对象序列化写入byte缓存
            os.writeObject(obj);
            // 将序列化的数据转为16进制保存
            String bytesToHexString = bytesToHex(bos.toByteArray());
            // 保存该16进制数组
            sharedata.putString(key, bytesToHexString);
            sharedata.commit();
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("Util", "save obj fail");
        }
    }

    /**
     * Returns null when the key is absent or empty, or when IOException or ClassNotFoundException
     * is thrown; the caller must cast the result.
     */
    public static Object loadObject(Context context, String key) {
        try {
            SharedPreferences sharedata = context.getSharedPreferences(PREFS_NAME, 0);
            if (sharedata.contains(key)) {
                String string = sharedata.getString(key, "");
                if (TextUtils.isEmpty(string)) {
                    return null;
                } else {
                    // 将16进制的数据转为数组，准备反序列化
                    byte[] stringToBytes = hexToBytes(string);
                    ByteArrayInputStream bis = new ByteArrayInputStream(stringToBytes);
                    ObjectInputStream is = new ObjectInputStream(bis);
                    // 返回反序列化得到的对象
                    return is.readObject();
                }
            }
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // 所有异常返回null
        return null;

    }

    /**
     * @Description 将byte数组转为16进制的字符串
     * @param bytes
     * @return String
     */
    public static String bytesToHex(byte[] bytes) {
        // Two uppercase digits per byte with no separator: {0x0A, 0xFF} -> "0AFF". Null gives
        // null; an empty array gives "".
        if (bytes == null)
            return null;
        if (bytes.length == 0)
            return "";
        StringBuffer sb = new StringBuffer(bytes.length);
        String sTemp;
        for (int i = 0; i < bytes.length; i++) {
            sTemp = Integer.toHexString(0xFF & bytes[i]);
            if (sTemp.length() < 2)
                sb.append(0);
            sb.append(sTemp.toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Removes spaces, decodes hex pairs and reads the bytes as UTF-8: "48 69" -> "Hi". A trailing
     * odd digit is ignored. A pair that fails to parse leaves that byte 0. Null or empty input
     * gives null.
     */
    public static String hexToString(String bytes) {
        String result = null;
        if (bytes != null && !bytes.equals("")) {
            String hex = bytes.replace(" ", "");
            byte[] bts = new byte[hex.length() / 2];
            for (int i = 0; i < bts.length; i++) {
                try {
                    bts[i] = (byte) (Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) & 0xff);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                result = new String(bts, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * @Description 将16进制的字符串转为byte数组
     * @param hex
     * @return byte[]
     */
    public static byte[] hexToBytes(String hex) {
        // Upper-casing admits lower-case digits, but trim removes only outer whitespace. Inner
        // spaces, an odd length or a non-hex character therefore return null: "0aFF" -> {0x0A,
        // 0xFF}.
        String hex1 = hex.toUpperCase().trim();
        int length = hex1.length() % 2;
        if (length != 0)
            return null;
        byte[] bs = new byte[hex1.length() / 2];
        int bit;
        for (int i = 0; i < hex1.length(); i++) {
            int temp = hex1.charAt(i);
            if (temp >= '0' && temp <= '9') {
                bit = temp - '0';
            } else if (temp >= 'A' && temp <= 'F') {
                bit = temp - 'A' + 10;
            } else {
                return null;
            }
            bit <<= 4;
            // Consumes the pair's second digit, so i is odd when the byte is stored and i / 2 is
            // the pair index: i = 3 -> bs[1].
            i++;
            temp = hex1.charAt(i);
            if (temp >= '0' && temp <= '9') {
                bit += temp - '0';
            } else if (temp >= 'A' && temp <= 'F') {
                bit += temp - 'A' + 10;
            } else {
                return null;
            }
            bs[i / 2] = (byte) bit;
        }
        return bs;
    }

    /**
     * True only when both start with V or v. The dotted parts are compared as numbers from the
     * left, a missing part counting as 0, e.g. "V1.10" vs "V2.0" -> true and "V1.2" vs "V1.2.0" ->
     * false. Non-numeric parts throw NumberFormatException.
     */
    public static boolean isVersionOlder(String version1, String version2) {
        boolean flag = false;
        if (null != version1 && null != version2) {
            // Empty strings return false here, before substring(0, 1) could throw.
            if (version1.equals("") || version2.equals("")) {
                return false;
            }
            if ((version1.substring(0, 1).equals("V")
                    || version1.substring(0, 1).equals("v")) && (
                    version2.substring(0, 1).equals("V") || version2.substring(0, 1).equals("v"))) {
                version1 = version1.substring(1, version1.length());
                version2 = version2.substring(1, version2.length());
                String a1[] = version1.split("\\.");
                String a2[] = version2.split("\\.");
                for (int i = 0; i < Math.max(a1.length, a2.length); i++) {
                    int part1 = i < a1.length ? Integer.parseInt(a1[i]) : 0;
                    int part2 = i < a2.length ? Integer.parseInt(a2[i]) : 0;
                    // The first unequal part decides. If every part matches, flag stays false, so
                    // equal versions are not older.
                    if (part1 != part2) {
                        flag = part1 < part2;
                        break;
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Big-endian low 16 bits; higher bits are dropped: 0x1234 -> {0x12, 0x34}, and 0x10001 ->
     * {0x00, 0x01}.
     */
    public static byte[] shortToBytes(int value) {
        byte[] array = new byte[2];
        array[0] = (byte) ((value >> 8) & 0xFF);
        array[1] = (byte) (value & 0xFF);
        return array;
    }

    /**
     * Big-endian inverse of readInt: 511 -> {0x00, 0x00, 0x01, 0xFF}.
     */
    public static byte[] intToBytes(int value) {
        byte[] array = new byte[4];
        array[0] = (byte) ((value >> 24) & 0xFF);
        array[1] = (byte) ((value >> 16) & 0xFF);
        array[2] = (byte) ((value >> 8) & 0xFF);
        array[3] = (byte) (value & 0xFF);


        return array;
    }
}
