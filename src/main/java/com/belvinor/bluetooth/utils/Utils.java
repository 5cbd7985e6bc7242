/*
 * Static helpers: one walks a raw advertisement record and collects the service UUIDs it lists,
 * the other normalizes a MAC address read from preferences.
 */
package com.belvinor.bluetooth.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Advertisement parsing and address helpers.
 */
public class Utils {
    private static final String BASE_UUID_SUFFIX = "-0000-1000-8000-00805f9b34fb";

    /**
     * Service UUIDs listed in an advertisement. The record is a run of AD structures
     * [length][type][data...]; types 0x02/0x03 hold 16-bit UUIDs and 0x06/0x07 128-bit UUIDs, both
     * little-endian. A zero length ends the record.
     */
    public static List<UUID> parseFromAdvertisementData(byte[] advertisedData) {
        List<UUID> uuids = new ArrayList<>();
        if (advertisedData == null) {
            return uuids;
        }
        ByteBuffer buffer = ByteBuffer.wrap(advertisedData).order(ByteOrder.LITTLE_ENDIAN);
        // Needs at least a length byte, a type byte and one data byte to go on.
        while (buffer.remaining() > 2) {
            int length = buffer.get() & 0xFF;
            // A zero length or one that runs past the end stops parsing; the UUIDs found so far
            // are still returned.
            if (length == 0 || length > buffer.remaining()) {
                break;
            }
            int type = buffer.get() & 0xFF;
            // The length byte counts the type byte too, so after this it counts only the data.
            length--;
            switch (type) {
                case 0x02:
                case 0x03:
                    while (length >= 2) {
                        int uuid16 = buffer.getShort() & 0xFFFF;
                        // Example: bytes 05 03 34 12 78 56 give length 5 and type 3, then two
                        // UUIDs, 0x1234 and 0x5678; the first becomes
                        // 00001234-0000-1000-8000-00805f9b34fb.
                        uuids.add(UUID.fromString(String.format(Locale.US, "%08x", uuid16) + BASE_UUID_SUFFIX));
                        length -= 2;
                    }
                    break;
                case 0x06:
                case 0x07:
                    while (length >= 16) {
                        // Little-endian order puts the low half first in the record, and getLong
                        // reverses each half's bytes.
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        uuids.add(new UUID(msb, lsb));
                        length -= 16;
                    }
                    break;
                default:
                    break;
            }
            // Skips what the cases left unread, such as an odd byte or a structure of another
            // type, to reach the next structure.
            buffer.position(buffer.position() + length);
        }
        return uuids;
    }

    /**
     * The MAC saved in preferences, in the upper-case colon form getRemoteDevice takes.
     */
    public static String exChange2(Object mac) {
        // Example: " aa:bb:cc:dd:ee:ff " becomes "AA:BB:CC:DD:EE:FF"; a null value gives an empty
        // string.
        return mac == null ? "" : mac.toString().trim().toUpperCase(Locale.US);
    }
}
