/*
 * Checks the codec and link rules in isolation under Robolectric: frame header and CRC, reassembly
 * of frames split over buffers or joined in one, the parser's length checks, and repeat-day bits.
 * It also covers big-endian longs, version order, refused builders, the weather layout and
 * advertisement parsing. Frames for parsing are built with the customize command builder, so each
 * test feeds known cmd, key and value bytes to the receiving side.
 */
package com.belvinor.bluetooth;

import android.os.Handler;
import android.os.Looper;

import com.belvinor.bluetooth.command.BluetoothReceiveManager;
import com.belvinor.bluetooth.command.BluetoothSendManager;
import com.belvinor.bluetooth.command.CodecUtils;
import com.belvinor.bluetooth.command.IReceiveListener;
import com.belvinor.bluetooth.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the watch link rests on: frame layout and CRC, reassembly, the parser's checks, the
 * repeat-day encoding and the builders' refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {

    @Test
    public void frameHeaderCarriesLengthCrcAndSequence() {
        // The frame CRC is CRC-8/EBU (poly 0x1D reflected, init 0xFF): its check value is 0x97.
        assertEquals(0x97, CodecUtils.crc8("123456789".getBytes(StandardCharsets.US_ASCII)));

        byte[] first = BluetoothSendManager.setStepGoal(10000);
        byte[] second = BluetoothSendManager.setStepGoal(10000);
        // Bytes 0 to 7 are the header, and the packet starts at byte 8.
        byte[] packet = Arrays.copyOfRange(first, 8, first.length);
        // The goal 10000 is 0x2710 and sits at packet bytes 5 and 6, low byte first, as 0x10,
        // 0x27.
        assertArrayEquals(new byte[]{2, 0, 0x22, 0, 4, 0x10, 0x27, 0, 0}, packet);
        assertEquals((byte) 0xCB, first[0]);
        assertEquals(0x20, first[1]);
        // The length field is big-endian in bytes 2 and 3: here 0x0009 for the nine packet bytes.
        assertEquals(packet.length, (first[2] & 0xFF) << 8 | first[3] & 0xFF);
        // The CRC covers only the packet, not the header, and fills bytes 4 and 5 big-endian.
        assertEquals(CodecUtils.crc8(packet), (first[4] & 0xFF) << 8 | first[5] & 0xFF);
        // Each built frame takes the next sequence number in its command bytes.
        assertEquals(((first[6] & 0xFF) << 8 | first[7] & 0xFF) + 1, (second[6] & 0xFF) << 8 | second[7] & 0xFF);
    }

    @Test
    public void receiverRebuildsSplitAndJoinedFrames() {
        List<byte[]> dispatched = new ArrayList<>();
        // Dispatched frames arrive as messages on the main looper, which Robolectric runs only
        // when the test idles it below.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> dispatched.add((byte[]) msg.obj));
        ECELLReceiveCommand receiver = new ECELLReceiveCommand(handler);
        receiver.start();
        byte[] a = BluetoothSendManager.getFirmwareVersion();
        byte[] b = BluetoothSendManager.setStepGoal(8000);
        UUID service = UUID.randomUUID();

        // b is fed in pieces of 6 bytes, 6 bytes and the rest; addDataBuffer returns false until a
        // whole frame is in hand.
        assertFalse(receiver.addDataBuffer(Arrays.copyOfRange(b, 0, 6), service));
        assertFalse(receiver.addDataBuffer(Arrays.copyOfRange(b, 6, 12), service));
        // The last piece completes b and also carries all of a, so two frames come out of one
        // buffer.
        assertTrue(receiver.addDataBuffer(CodecUtils.concat(Arrays.copyOfRange(b, 12, b.length), a), service));
        assertTrue(receiver.getDataBuffer().received);
        // This buffer holds a followed by b's first three bytes: a completes, and the three bytes
        // wait as the start of the next frame.
        byte[] joined = CodecUtils.concat(a, Arrays.copyOfRange(b, 0, 3));
        assertTrue(receiver.addDataBuffer(joined, service));
        // Clearing drops those three waiting bytes and resets received.
        receiver.dataClear();
        assertFalse(receiver.getDataBuffer().received);
        // What was cleared is not glued onto the next frame.
        assertTrue(receiver.addDataBuffer(a, service));

        // Waits up to two seconds, idling the looper on each pass, because the frames reach the
        // handler as posted messages.
        long until = System.currentTimeMillis() + 2000;
        while (dispatched.size() < 4 && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        receiver.cancel();
        // Four frames, in feed order: b, the a that shared b's last buffer, the joined a, and the
        // a fed after clearing.
        assertEquals(4, dispatched.size());
        assertArrayEquals(b, dispatched.get(0));
        assertArrayEquals(a, dispatched.get(1));
        assertArrayEquals(a, dispatched.get(2));
        assertArrayEquals(a, dispatched.get(3));
    }

    @Test
    public void parserChecksFrameAndRecordLengths() {
        List<Object[]> replies = new ArrayList<>();
        BluetoothReceiveManager parser = BluetoothReceiveManager.getInstance();
        // A bare header has no packet: nothing is reported.
        parser.d2a_command_Parse(RuntimeEnvironment.getApplication(), new byte[8], collect(replies));
        assertTrue(replies.isEmpty());
        // Heart records are 7 bytes each: a length that is no multiple of 7, or one longer than
        // the bytes that came, gives the empty reply.
        parse(parser, replies, 10, 0xA4, new byte[]{24, 5, 1, 8, 0, 0, 70, 1});
        // This frame's header claims seven value bytes, but its last byte is cut off before
        // parsing.
        byte[] truncated = frame(10, 0xA4, new byte[]{24, 5, 1, 8, 0, 0, 70});
        parser.d2a_command_Parse(RuntimeEnvironment.getApplication(), Arrays.copyOf(truncated, truncated.length - 1),
                collect(replies));
        parse(parser, replies, 10, 0xA4, new byte[]{24, 5, 1, 8, 0, 0, 70});
        // Replies 0 and 1 are the eight-byte record and the truncated frame; reply 2 holds the one
        // valid record.
        assertEquals("", replies.get(0)[0]);
        assertEquals("", replies.get(1)[0]);
        assertEquals(70, ((HashMap<?, ?>) ((List<?>) replies.get(2)[0]).get(0)).get("heart"));
        // The firmware reply needs its 25 value bytes.
        parse(parser, replies, 1, 0x13, new byte[24]);
        assertEquals("", replies.get(3)[0]);
    }

    @Test
    public void repeatDaysReadBackAsWritten() {
        // Every 7-bit value survives the trip to a seven-character string and back.
        for (int bits = 0; bits < 128; bits++) {
            String days = CodecUtils.parseRepeat((byte) bits);
            assertEquals(7, days.length());
            assertEquals(bits, CodecUtils.binaryStringToByte(days));
        }
        assertEquals("1010000", CodecUtils.parseRepeat(CodecUtils.binaryStringToByte("1010000")));
    }

    @Test
    public void longsReadBigEndianAndVersionsCompareWholeParts() {
        assertEquals(0x01020304L, CodecUtils.bytesToLong(new byte[]{1, 2, 3, 4}));
        // Eight bytes fill the whole long, still with the most significant byte first.
        assertEquals(0x0102030405060708L, CodecUtils.bytesToLong(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}));
        // Parts compare as numbers, not text, so 1 against 2 decides V1.10 against V2.0.
        assertTrue(CodecUtils.isVersionOlder("V1.10", "V2.0"));
        assertFalse(CodecUtils.isVersionOlder("V2.0", "V1.10"));
        // A missing trailing part does not make a version older: V1.2 against V1.2.0 gives false.
        assertFalse(CodecUtils.isVersionOlder("V1.2", "V1.2.0"));
    }

    @Test
    public void connectWithoutBluetoothIsRefused() {
        // A fresh helper with no Bluetooth available must return false from connect2.
        assertFalse(new BluetoothHelper().connect2("C0:11:22:33:44:55", new ArrayList<>()));
    }

    @Test
    public void buildersRefuseBadInputWithoutUsingASequence() {
        // The frames built before and after bracket the refused calls.
        byte[] before = BluetoothSendManager.getFirmwareVersion();
        assertNull(BluetoothSendManager.setPersonalInfo(RuntimeEnvironment.getApplication(), null));
        assertNull(BluetoothSendManager.setDeviceSendentaryReminder(null));
        assertNull(BluetoothSendManager.setDeviceDrinkWaterReminder(null));
        assertNull(BluetoothSendManager.setDeviceDisturb(null));
        assertNull(BluetoothSendManager.setDeviceAutoHeartMonitor(null));
        // Weather with no entries, and the health and real-data calls with these arguments, are
        // refused like the null settings.
        assertNull(BluetoothSendManager.setDeviceWeatherData());
        assertNull(BluetoothSendManager.getDeviceHealthData(2, "20240501"));
        assertNull(BluetoothSendManager.getDeviceRealData(4));
        byte[] after = BluetoothSendManager.getFirmwareVersion();
        // A single sequence step between the two frames shows that no refusal took a number; only
        // the low byte of the sequence field is compared.
        assertEquals(before[7] + 1, after[7]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void weatherEntriesFollowTheLayoutInForce() {
        HashMap<String, Object> today = new HashMap<>();
        today.put("lowTem", -5);
        today.put("highTem", 3);
        today.put("code", 7);
        today.put("curTem", 1);
        HashMap<String, Object> tomorrow = new HashMap<>();
        tomorrow.put("lowTem", -2);
        tomorrow.put("highTem", 6);
        tomorrow.put("code", 9);
        byte[] frame = BluetoothSendManager.setDeviceWeatherData(today, tomorrow);
        // Value bytes start at frame byte 13: eight header bytes plus five packet bytes, as in the
        // step goal frame. With curTem in the first entry, each entry takes four bytes (low, high,
        // code, current), and tomorrow's missing curTem is written as 0; temperatures go in as
        // signed bytes.
        assertArrayEquals(new byte[]{-5, 3, 7, 1, -2, 6, 9, 0}, Arrays.copyOfRange(frame, 13, frame.length));
        byte[] plain = BluetoothSendManager.setDeviceWeatherData(tomorrow, tomorrow);
        // With curTem in neither entry, each entry takes three bytes.
        assertArrayEquals(new byte[]{-2, 6, 9, -2, 6, 9}, Arrays.copyOfRange(plain, 13, plain.length));
    }

    @Test
    public void advertisementListsSixteenAndHundredTwentyEightBitServices() {
        UUID watch = UUID.fromString("5a1e0f00-7c3b-4d2a-9e61-3b8d2c4f7a10");
        byte[] record = new byte[]{2, 0x01, 0x06, 3, 0x03, 0x0D, 0x18, 17, 0x07,
                0x10, 0x7a, 0x4f, 0x2c, (byte) 0x8d, 0x3b, 0x61, (byte) 0x9e, 0x2a, 0x4d, 0x3b, 0x7c, 0x00, 0x0f, 0x1e, 0x5a, 0};
        // Only the service-list structures yield UUIDs, in record order; the 16-bit entry comes
        // back in full on the Bluetooth base UUID.
        assertEquals(Arrays.asList(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"), watch),
                Utils.parseFromAdvertisementData(record));
    }

    private static void parse(BluetoothReceiveManager parser, List<Object[]> replies, int cmd, int key, byte[] value) {
        parser.d2a_command_Parse(RuntimeEnvironment.getApplication(), frame(cmd, key, value), collect(replies));
    }

    /** The parser reuses its record list after the call, so the first value is copied. */
    private static IReceiveListener collect(List<Object[]> replies) {
        // Only data[0] is recorded; the key and the ok flag are ignored.
        return (key, ok, data) -> replies.add(new Object[]{data[0] instanceof List ? new ArrayList<>((List<?>) data[0]) : data[0]});
    }

    private static byte[] frame(int cmd, int key, byte[] value) {
        // Builds a frame exactly as the app would send it, and the parser accepts it as if it came
        // from the watch.
        return BluetoothSendManager.setCustomizeCommandData(cmd, key, value);
    }
}
