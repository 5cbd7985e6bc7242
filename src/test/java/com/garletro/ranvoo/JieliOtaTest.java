/*
 * Drives the "sendData" request with method jlOTA through DartSide and checks two outputs: the
 * receiveData events Flutter got (command 129 carrying progress and data, command 153 carrying
 * text) and what the Watch's ota store holds afterwards. Every test calls linkedWatch first,
 * because it creates the DartSide kept in the dart field that jlOTA, events and texts all read,
 * and it leaves the Watch scanned and connected. Paths may name a .ufw file, a zip with a .ufw,
 * resources or both, or no file at all. Each test waits a fixed time after the request and then
 * asserts.
 */
package com.garletro.ranvoo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.DartSide;
import standin.Watch;

/**
 * "sendData" jlOTA, driven through MainActivity as Flutter drives it, against a watch
 * stand-in that keeps what it was sent.
 */
@RunWith(RobolectricTestRunner.class)
public class JieliOtaTest {
    /**
     * The Watch's address; the single-backup test expects the same address with its last byte
     * raised by one.
     */
    private static final String MAC = "C0:11:22:33:44:55";

    /**
     * A fresh directory per test for firmware files and zips, so files extracted in one test stay
     * apart from the others.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set by linkedWatch and null until then, so every non-static helper needs linkedWatch to have
     * run first.
     */
    private DartSide dart;

    /**
     * A 40960-byte file is flashed whole. The first request names an address that was never
     * scanned and only produces the error text. The second names MAC, produces the connect text
     * and the full sequence that assertDone checks.
     */
    @Test
    public void ufwIsFlashedWithRisingProgressThenDone() throws IOException {
        Watch watch = linkedWatch();
        byte[] firmware = bytes(40 * 1024, 1);
        File file = write(tmp.newFile("watch.ufw"), firmware);
        // A request naming no scanned watch fails; the next one connects the watch it names.
        dart.call("sendData", map("method", "jlOTA", "params", map("path", file.getPath(), "id", "AA:BB:CC:DD:EE:FF")));
        // The 3.5 s wait lets the failed attempt post its text before the real request starts.
        dart.waitMs(3500);
        assertTrue(texts().contains("device为空，直接报错。"));

        jlOTA(file.getPath(), 16000);

        // Matched character for character against the data of the command 153 events.
        assertTrue(texts().contains("杰理SDK开始连接"));
        assertDone(firmware, watch);
    }

    /**
     * With mandatoryUpgrade set on the Watch, update.ufw is extracted into the zip's own folder
     * under its entry name. That copy equals the firmware the Watch then holds.
     */
    @Test
    public void zipHoldingUfwIsUnpackedBesideItselfAndFlashedInMandatoryUpgradeMode() throws IOException {
        Watch watch = linkedWatch();
        watch.mandatoryUpgrade = true;
        byte[] firmware = bytes(40 * 1024, 2);
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("update.ufw", firmware);
        File zip = zip(new File(tmp.newFolder("pkg"), "update.zip"), entries);

        jlOTA(zip.getPath(), 16000);

        // Reading the file by its entry name in zip's parent folder shows it was written beside
        // the zip.
        assertArrayEquals(firmware, Files.readAllBytes(new File(zip.getParentFile(), "update.ufw").toPath()));
        assertDone(firmware, watch);
    }

    /**
     * readme.txt is handed over as a resource under its entry name, while watch_v2.ufw becomes the
     * firmware. The LinkedHashMap puts the resource first in the zip.
     */
    @Test
    public void zipHoldingAResourceAndUfwGivesTheWatchBothWhileTheStatusCheckStartsItAgain() throws IOException {
        Watch watch = linkedWatch();
        byte[] firmware = bytes(40 * 1024, 7);
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("readme.txt", bytes(10, 8));
        entries.put("watch_v2.ufw", firmware);
        File zip = zip(new File(tmp.newFolder("mixed"), "pkg.zip"), entries);

        jlOTA(zip.getPath(), 20000);

        assertArrayEquals(entries.get("readme.txt"), watch.ota.resources().get("readme.txt"));
        assertDone(firmware, watch);
    }

    /**
     * Three entries and no .ufw: each ends up in the Watch's resources byte for byte under its
     * full entry name, folders included. The firmware stays empty, and a scan afterwards still
     * reaches Flutter.
     */
    @Test
    public void resourceZipGivesTheWatchThePackageFilesThenScanResultsReachFlutterAgain() throws IOException {
        Watch watch = linkedWatch();
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("face/dial1.bin", bytes(20000, 3));
        entries.put("font.res", bytes(16000, 4));
        entries.put("ui/icons.bin", bytes(4000, 5));
        File zip = zip(new File(tmp.newFolder("res"), "res.zip"), entries);

        jlOTA(zip.getPath(), 14000);

        Map<String, byte[]> held = watch.ota.resources();
        assertEquals(entries.keySet(), held.keySet());
        for (String name : entries.keySet()) {
            assertArrayEquals(name, entries.get(name), held.get(name));
        }
        // A length of 0 means no firmware bytes were delivered for a resource-only package.
        assertEquals(0, watch.ota.firmware().length);
        assertScanResultsReachFlutter();
    }

    /**
     * A path to a file that does not exist still produces command 129 events, every one with
     * progress 0 and data 1. Nothing reaches the Watch's firmware, and scanning works afterwards.
     */
    @Test
    public void pathToNoFileEndsWithTheErrorEventThenScanResultsReachFlutterAgain() {
        Watch watch = linkedWatch();

        jlOTA(new File(tmp.getRoot(), "missing.ufw").getPath(), 5000);

        List<Map<String, Object>> ota = events(129);
        assertFalse(ota.isEmpty());
        for (Map<String, Object> event : ota) {
            assertEquals(0, event.get("progress"));
            assertEquals(1, event.get("data"));
        }
        assertEquals(0, watch.ota.firmware().length);
        assertScanResultsReachFlutter();
    }

    /**
     * With doubleBackup off, the transfer spans a reconnect. Of 40960 bytes, 20480 stay under MAC,
     * and the full 40960 arrive at the Watch found under the next address, which assertDone
     * checks.
     */
    @Test
    public void watchWithoutDoubleBackupComesBackUnderMacPlusOne() throws IOException {
        Watch watch = linkedWatch();
        watch.doubleBackup = false;
        byte[] firmware = bytes(40 * 1024, 6);
        File file = write(tmp.newFile("single.ufw"), firmware);

        jlOTA(file.getPath(), 20000);

        // The watch under the old address holds the first half; the one under MAC plus one all of it
        assertEquals(firmware.length / 2, watch.ota.firmware().length);
        // MAC ends in 55, so one more gives 56 as the last byte.
        Watch back = Watch.byMac("C0:11:22:33:44:56");
        assertNotNull(back);
        assertDone(firmware, back);
    }

    // A scanned watch connected by the watch link library, as Flutter leaves it before an upgrade
    private Watch linkedWatch() {
        dart = DartSide.start();
        Watch watch = Watch.appear("W1", MAC);
        dart.call("startScan", map("timeout", 2000));
        // Waiting 1500 ms inside the 2000 ms scan lets the Watch be reported before connect is
        // called.
        dart.waitMs(1500);
        dart.call("connect", map("id", MAC));
        dart.waitMs(2000);
        return watch;
    }

    /**
     * Counts ECEScanResult events, runs a 1000 ms scan, waits 1200 ms and expects exactly one
     * more: the single Watch, reported once.
     */
    private void assertScanResultsReachFlutter() {
        long before = dart.events.stream().filter(e -> "ECEScanResult".equals(e.get("eventName"))).count();
        dart.call("startScan", map("timeout", 1000));
        dart.waitMs(1200);
        assertEquals(before + 1, dart.events.stream().filter(e -> "ECEScanResult".equals(e.get("eventName"))).count());
    }

    /**
     * Always uses MAC as the id, then blocks for waitMs so the whole transfer runs before any
     * assertion.
     */
    private void jlOTA(String path, long waitMs) {
        dart.call("sendData", map("method", "jlOTA", "params", map("path", path, "id", MAC)));
        dart.waitMs(waitMs);
    }

    /**
     * Needs more than ten command 129 events. The last must carry progress 100 and data 0, and
     * every earlier one data 11 with progress never falling. The one just before the last must
     * already be at 100: 0, 5, …, 100 and then 100/0 passes, but 98 and then 100/0 fails. Finally
     * the Watch must hold exactly the given firmware.
     */
    private void assertDone(byte[] firmware, Watch watch) {
        List<Map<String, Object>> ota = events(129);
        assertTrue("too few progress events: " + ota, ota.size() > 10);
        Map<String, Object> last = ota.get(ota.size() - 1);
        assertEquals(100, last.get("progress"));
        assertEquals(0, last.get("data"));
        int previous = -1;
        for (Map<String, Object> event : ota.subList(0, ota.size() - 1)) {
            assertEquals(11, event.get("data"));
            int progress = (Integer) event.get("progress");
            assertTrue("progress fell: " + ota, progress >= previous);
            previous = progress;
        }
        // previous now holds the progress of the second-to-last event, so this requires 100 there.
        assertEquals(100, previous);
        assertArrayEquals(firmware, watch.ota.firmware());
    }

    /**
     * Keeps receiveData events whose command equals the number, compared through Integer.equals so
     * that an event with no command, or with a non-Integer one, is skipped without error.
     */
    private List<Map<String, Object>> events(int command) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> event : dart.events) {
            if ("receiveData".equals(event.get("eventName")) && Integer.valueOf(command).equals(event.get("command"))) {
                found.add(event);
            }
        }
        return found;
    }

    /**
     * Collects the data of every command 153 event; these are the texts the tests search for
     * messages.
     */
    private List<Object> texts() {
        List<Object> texts = new ArrayList<>();
        for (Map<String, Object> event : events(153)) {
            texts.add(event.get("data"));
        }
        return texts;
    }

    /**
     * Keys and values alternate. An odd count throws ArrayIndexOutOfBoundsException, a non-String
     * key throws ClassCastException, and a repeated key keeps its last value.
     */
    private static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * A seeded Random makes each buffer repeatable, and different seeds keep each test's firmware
     * distinct.
     */
    private static byte[] bytes(int length, long seed) {
        byte[] data = new byte[length];
        new Random(seed).nextBytes(data);
        return data;
    }

    private static File write(File file, byte[] data) throws IOException {
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Writes entries in the map's iteration order, which LinkedHashMap keeps as inserted; names
     * containing slashes become entries inside folders.
     */
    private static File zip(File file, Map<String, byte[]> entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
                out.closeEntry();
            }
        }
        return file;
    }
}
