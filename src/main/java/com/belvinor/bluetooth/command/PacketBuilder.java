/*
 * Lays out one packet in a fresh array on each call and keeps no state, so one instance can be
 * shared.
 */
package com.belvinor.bluetooth.command;

/**
 * Builds the packet that follows CommandBuilder's header: [cmd, 0, key, length high, length low,
 * value...], the layout BluetoothReceiveManager reads back. A null value gives an empty one.
 */
public class PacketBuilder {

    public byte[] buildPacket(byte cmd, byte key, byte[] value) {
        int length = value == null ? 0 : value.length;
        // Five header bytes plus the value. Key 0x05 with value {1,2,3} gives
        // [cmd,0,0x05,0,3,1,2,3]; a 300-byte value gives the length bytes 0x01 0x2C.
        byte[] packet = new byte[5 + length];
        packet[0] = cmd;
        packet[1] = 0;
        packet[2] = key;
        packet[3] = (byte) ((length >> 8) & 0xFF);
        packet[4] = (byte) (length & 0xFF);
        if (length > 0) {
            System.arraycopy(value, 0, packet, 5, length);
        }
        return packet;
    }
}
