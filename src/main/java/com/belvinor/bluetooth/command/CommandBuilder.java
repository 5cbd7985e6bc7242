/*
 * Builds and strips 8-byte command headers. buildCommand fixes version 1 and flags 0. buildFrame
 * packs them with sequence into byte 1, then writes the payload length, CRC-8 and command as
 * big-endian 16-bit fields. Only the header is returned; the payload bytes are not copied in.
 */
package com.belvinor.bluetooth.command;

public class CommandBuilder {

    private static int sequence = 0;

    private static int frameLength = 8;

    public static byte[] buildCommand (int command, byte[] payload) {
        byte version = 1;
        int flags = 0<<4;
        return buildFrame(version, flags, command, payload);
    }

    public static byte[] buildFrame (int version, int flags, int command, byte[] payload) {

        byte[] frame = new byte[frameLength];

        int fsa = 0;
        int fda = 0;

        // A null payload gives length 0 and CRC 0. An empty array gives length 0 and CRC 0xFF from
        // crc8.
        int payloadLength = payload == null ? 0 : payload.length;
        int crc = payload == null ? 0 : CodecUtils.crc8(payload);

        // CodecUtils.crc8 returns 0..255, so this never triggers and byte 4 is always 0.
        if (crc < 0) {
            crc = -crc;
        }

        // The first byte is always 0xCB.
        frame[0] = (byte) 0xCB;
        // With buildCommand's values this is 1 << 5 = 0x20, since sequence stays 0 in this class.
        frame[1] = (byte) (fsa | fda | version << 5 | flags << 4 | sequence);
        frame[2] = (byte) ((payloadLength >> 8) & 0xFF);
        frame[3] = (byte) ((payloadLength) & 0xFF);
        frame[4] = (byte) ((crc >> 8) & 0xFF);
        frame[5] = (byte) ((crc) & 0xFF);
        frame[6] = (byte) ((command >> 8) & 0xFF);
        frame[7] = (byte) ((command) & 0xFF);
        return frame;
    }

    public static byte[] extractPayload (byte[] frame) {
        if (frame.length > 8) {
            byte[] payload = new byte[frame.length - 8];
            System.arraycopy(frame, 8, payload, 0, frame.length - 8);
            return payload;
        }
        return null;
    }

    /**
     * Skips five leading bytes, not eight. Both extract methods return null when nothing follows
     * the skipped bytes.
     */
    public static byte[] extractData (byte[] frame){
        if (frame.length > 5){
            byte data[] = new byte[frame.length-5];
            System.arraycopy(frame,5,data,0,frame.length - 5);
            return data;
        }
        return null;
    }
}
