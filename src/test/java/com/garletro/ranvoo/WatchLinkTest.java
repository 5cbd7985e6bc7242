/*
 * Drives MainActivity through DartSide's method-channel calls (startScan, stopScan, connect,
 * disConnectDevice, autoConnectDevice and many sendData methods) and checks three outputs: the
 * events Flutter receives, keyed by eventName; the calls whose futures were answered; and what the
 * Watch recorded as frames, chunk sizes and links. Tests prepare through scanned or connected,
 * which set the dart and w fields in the order start, watch appears, scan, connect. Timing relies
 * on fixed waits after each call, so each wait must cover the app's own delays, such as the
 * two-second auto-connect sleep. The helpers at the end filter events by name and command and walk
 * nested maps and lists.
 */
package com.garletro.ranvoo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.DartSide;
import standin.Watch;

/**
 * The app driven through its method channel as Flutter drives it, against the
 * stand-in watch; assertions on the events Flutter gets and on what the watch received.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchLinkTest {
    /**
     * Address of the watch most tests connect; MAC2 and a third address appear only in the scan
     * test.
     */
    private static final String MAC = "C0:11:22:33:44:55";
    private static final String MAC2 = "C0:11:22:33:44:66";
    /**
     * Day the health records are stored under and requested with; the end of the health test asks
     * for the same day written without dashes.
     */
    private static final String DAY = "2024-05-01";

    /**
     * Set by scanned, connected or the test itself, and read by every helper that filters events.
     */
    private DartSide dart;
    /**
     * The Watch under MAC, kept so tests can change its behaviour and read what it received.
     */
    private Watch w;

    /**
     * In one 1500 ms scan, each of the two watches is reported once even though both advertised
     * more than once. The timeout event arrives only after the timeout, and a new scan reports
     * both again. stopScan then ends everything: a watch appearing later is not reported, and no
     * second timeout comes.
     */
    @Test
    public void scanReportsEachWatchOnceThenTimesOutAndStopScanEndsItEarly() {
        dart = DartSide.start();
        Watch.appear("W1", MAC);
        Watch.appear("W2", MAC2);
        dart.call("startScan", map("timeout", 1500));
        dart.waitMs(1200); // every watch advertised at least twice
        List<Map<String, Object>> results = named("ECEScanResult");
        assertEquals(2, results.size());
        Map<String, Object> first = results.stream().filter(r -> MAC.equals(r.get("id"))).findFirst().get();
        assertEquals(MAC, first.get("macAddress"));
        assertEquals("W1", first.get("name"));
        assertEquals(-60, first.get("rssi"));
        // scanRecord reaches Flutter as raw bytes, and their UTF-8 text ends with the advertised
        // name.
        assertTrue(new String((byte[]) first.get("scanRecord"), UTF_8).endsWith("W1"));
        assertTrue(named("scanTimeout").isEmpty());
        dart.waitMs(500);
        assertEquals(1, named("scanTimeout").size());

        dart.call("startScan", map("timeout", 1000));
        dart.waitMs(700);
        // The count of 4 covers both scans: 2 from the first plus 2 from this one, 700 ms into its
        // 1000 ms timeout.
        assertEquals(4, named("ECEScanResult").size()); // a new scan reports every watch again
        dart.call("stopScan", null);
        Watch.appear("W3", "C0:11:22:33:44:77");
        dart.waitMs(1500);
        // Still 4 results and one timeout after 1500 ms, longer than the stopped scan's 1000 ms
        // timeout.
        assertEquals(4, named("ECEScanResult").size());
        assertEquals(1, named("scanTimeout").size());
    }

    /**
     * A connect yields connectState 2 then 3 and exactly one link on the Watch. It also writes the
     * address and name into the "USER" preferences under MAC and MACNAME.
     */
    @Test
    public void connectGoesThroughState2To3AndSavesTheWatch() {
        connected();
        assertEquals(list(2, 3), states());
        assertEquals(1, w.links().size());
        SharedPreferences user = RuntimeEnvironment.getApplication().getSharedPreferences("USER", Context.MODE_PRIVATE);
        assertEquals(MAC, user.getString("MAC", null));
        assertEquals("W1", user.getString("MACNAME", null));
    }

    /**
     * States trace as follows: the first connect gives 2, 3; disconnect 4; auto-connect 2, 3;
     * disconnect 4. A connect to an address never scanned still ends in 2, 3 against the saved
     * watch, and the Watch never holds more than one link.
     */
    @Test
    public void autoConnectFindsTheSavedWatchAgainAndAnUnknownIdFallsBackToIt() {
        connected();
        dart.call("disConnectDevice", null);
        dart.waitMs(300);
        dart.call("autoConnectDevice", null);
        dart.waitMs(3000); // the auto-connect thread sleeps 2 s first
        assertEquals(list(2, 3, 4, 2, 3), states());

        dart.call("disConnectDevice", null);
        dart.waitMs(300);
        dart.call("connect", map("id", "AA:BB:CC:DD:EE:FF"));
        dart.waitMs(3000);
        assertEquals(list(2, 3, 4, 2, 3, 4, 2, 3), states());
        assertEquals(1, w.links().size());
        // Each call's Dart future completes.
        assertEquals(list("startScan", "connect", "disConnectDevice", "autoConnectDevice", "disConnectDevice", "connect"),
                dart.replied);
    }

    /**
     * A second connect 30 ms after the first adds no state and no link, so the states stay 2, 3.
     */
    @Test
    public void aSecondConnectWhileTheFirstIsUnderWayLeavesItGoing() {
        scanned("W1");
        dart.call("connect", map("id", MAC));
        dart.waitMs(30);
        dart.call("connect", map("id", MAC));
        dart.waitMs(1000);
        assertEquals(list(2, 3), states());
        assertEquals(1, w.links().size());
    }

    /**
     * connected(null) makes the Watch appear with no name; the helper still requires state 3.
     */
    @Test
    public void aWatchThatAdvertisesNoNameConnects() {
        connected(null);
        assertEquals(list(2, 3), states());
    }

    /**
     * This test never connects, so nothing is saved. After 2.5 s, past the two-second sleep, no
     * state has been reported and the Watch has no link.
     */
    @Test
    public void autoConnectWithNoSavedWatchDoesNothing() {
        dart = DartSide.start();
        w = Watch.appear("W1", MAC);
        dart.call("autoConnectDevice", null);
        dart.waitMs(2500);
        assertTrue(states().isEmpty());
        assertTrue(w.links().isEmpty());
    }

    /**
     * With the Watch silent, the auto-connect reports 2 and then 0 instead of 3.
     */
    @Test
    public void autoConnectToAWatchThatNeverAnswersEndsInState0() {
        connected();
        dart.call("disConnectDevice", null);
        dart.waitMs(300);
        w.silent = true;
        dart.call("autoConnectDevice", null);
        dart.waitMs(20000); // 2 s before the attempt, the give-up timer 17 s after it
        assertEquals(list(2, 3, 4, 2, 0), states());
    }

    /**
     * Both disConnectDevice and dart.close report 4 and remove the Watch's link. The reconnect in
     * between yields 2, 3 again, so the full list is 2, 3, 4, 2, 3, 4.
     */
    @Test
    public void disconnectAndClosingTheAppReportState4() {
        connected();
        dart.call("disConnectDevice", null);
        dart.waitMs(300);
        assertEquals(4, last(states()));
        assertTrue(w.links().isEmpty());

        dart.call("connect", map("id", MAC));
        dart.waitMs(1000);
        assertEquals(3, last(states()));
        dart.close();
        dart.waitMs(300);
        assertEquals(list(2, 3, 4, 2, 3, 4), states());
        assertTrue(w.links().isEmpty());
    }

    /**
     * The first played line adds state 4 within 300 ms. The second reconnects with 2, 3 within 3
     * s, with no connect call from Flutter.
     */
    @Test
    public void thePhonesBluetoothSwitchDropsAndRestoresTheLink() throws Exception {
        connected();
        dart.play(Arrays.asList("{\"bluetooth\": \"off\"}"));
        dart.waitMs(300);
        assertEquals(list(2, 3, 4), states());
        dart.play(Arrays.asList("{\"bluetooth\": \"on\"}"));
        dart.waitMs(3000);
        assertEquals(list(2, 3, 4, 2, 3), states());
    }

    /**
     * Nine settings are sent without waiting between them, and the first answer, command 34, is
     * acknowledged. A later getDeviceConfiguration returns one command 47 event whose data list
     * mirrors the settings by index: 0 alarms, 1 sedentary reminder, 2 personal info, 4
     * do-not-disturb, 5 heart monitor, 6 phone system, 7 drink water, 8 step goal, 9 gesture.
     */
    @Test
    public void settingsAreAcknowledgedAndReadBackFromTheWatchConfiguration() {
        connected();
        send("setAlarmClock", list(
                map("enable", true, "hour", 7, "minute", 30, "repeat", "1010000", "type", 1),
                map("enable", false, "hour", 22, "minute", 5, "repeat", "0000011", "type", 2)));
        send("setDeviceSendentaryReminder", map("enable", true, "start", 9, "end", 18, "repeat", "0111110", "time", 90, "threshold", 300));
        send("setPersonalInfo", map("sex", 0, "age", 31, "height", 168, "weight", 57, "goal", 9000));
        send("setDeviceDisturb", map("enable", true, "startHour", 22, "startMin", 30, "endHour", 7, "endMin", 0));
        send("setDeviceAutoHeartMonitor", map("enable", true, "startHour", 8, "startMin", 0, "endHour", 20, "endMin", 0, "interval", 15));
        send("setDeviceDrinkWaterReminder", map("enable", true, "startHour", 9, "startMin", 0, "endHour", 21, "endMin", 0, "repeat", "1111100", "interval", 120));
        send("setDeviceGesture", list(1, true, false));
        send("setPhoneSystem", map("language", 3, "hour", true));
        send("setStepGoal", 12000);
        dart.waitMs(2500);
        // Equality with this three-key map shows the acknowledgement carries no data key.
        assertEquals(map("eventName", "receiveData", "response", true, "command", 34), received(34).get(0));
        assertTrue(commands().containsAll(list(34, 35, 37, 39, 40, 42, 44)));

        send("getDeviceConfiguration", null);
        dart.waitMs(700);
        assertEquals(1, received(47).size());
        // replied contains "sendData" only once its Dart future has completed.
        assertTrue(dart.replied.contains("sendData"));
        Map<String, Object> config = received(47).get(0);
        assertEquals(5, ((List<?>) at(config, "data", 0)).size());
        assertEquals(map("enable", true, "hour", 7, "minute", 30, "repeat", "1010000", "type", 1), at(config, "data", 0, 0));
        assertEquals("0000011", at(config, "data", 0, 1, "repeat"));
        assertEquals(map("enable", true, "start", 9, "end", 18, "repeat", "0111110", "time", 90, "threshold", 300), at(config, "data", 1));
        assertEquals(map("sex", 0, "age", 31, "height", 168, "weight", 57, "goal", 9000), at(config, "data", 2));
        assertEquals(map("enable", true, "startHour", 22, "startMin", 30, "endHour", 7, "endMin", 0), at(config, "data", 4));
        assertEquals(15, at(config, "data", 5, "interval"));
        assertEquals(3, at(config, "data", 6, "language"));
        // hour was sent as true and reads back as the integer 1.
        assertEquals(1, at(config, "data", 6, "hour"));
        assertEquals("1111100", at(config, "data", 7, "repeat"));
        assertEquals(120, at(config, "data", 7, "interval"));
        assertEquals(12000, at(config, "data", 8));
        // setDeviceGesture's list(1, true, false) comes back under the names hand, raise and
        // wrist, in that order.
        assertEquals(map("hand", 1, "raise", true, "wrist", false), at(config, "data", 9));

        // A watch that adds the minutes byte and the sport times sends 81 value bytes.
        byte[] longer = new byte[81];
        // Byte 74 becomes data[10] as mins 30. Bytes 75 to 80, {6, 15, 0, 7, 45, 0}, feed
        // data[11], whose spStartMin is the second of them, 15.
        longer[74] = 30;
        System.arraycopy(new byte[]{6, 15, 0, 7, 45, 0}, 0, longer, 75, 6);
        // 0x2F is 47, the command of the configuration events, so this unrequested frame becomes a
        // second such event.
        w.send(2, 0x2F, longer);
        dart.waitMs(300);
        assertEquals(2, received(47).size());
        assertEquals(map("mins", 30), at(received(47).get(1), "data", 10));
        assertEquals(15, at(received(47).get(1), "data", 11, "spStartMin"));
    }

    /**
     * Seven actions go out as seven frames, and the pair of bytes 8 and 10 of each frame is
     * checked. setCustomizeCommandData's first two values, 5 and 81, become exactly that pair, and
     * its payload starts at byte 13. The seven frames bring six answers: two of them are 67 with
     * data 1, and answer 33 echoes the transferred bytes.
     */
    @Test
    public void watchActionsReachTheWatchAndTheirAnswersComeBack() {
        connected();
        // Frames sent while connecting are excluded by starting from before.
        int before = w.frames.size();
        send("setFindDevice", null);
        send("setBindDevice", null);
        send("BLE_COMMAND_a2d_setUnBindDevice_pack", null);
        send("setFirmwareUpdateStart", null);
        send("BLE_COMMAND_a2d_transferData_pack", new byte[]{1, 2, 3});
        send("setCustomizeCommandData", list(5, 81, new byte[]{9, 8, 7}));
        send("setFactoryReset", null);
        dart.waitMs(2000);
        // Bytes are read unsigned through & 0xFF, so 199 prints as 199 rather than -57.
        List<String> packets = w.frames.subList(before, w.frames.size()).stream()
                .map(f -> (f[8] & 0xFF) + "/" + (f[10] & 0xFF)).collect(Collectors.toList());
        assertEquals(list("5/80", "4/68", "4/66", "1/16", "20/32", "5/81", "12/199"), packets);
        byte[] custom = w.frames.get(before + 5);
        assertArrayEquals(new byte[]{9, 8, 7}, Arrays.copyOfRange(custom, 13, custom.length));
        assertEquals(list(80, 67, 67, 17, 33, 81), commands());
        assertEquals(1, received(67).get(0).get("data"));
        assertEquals(1, received(67).get(1).get("data"));
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) received(33).get(0).get("data"));
    }

    /**
     * The version list starts with the watch name, compared after trim; the next five elements are
     * fixed values that include MAC.
     */
    @Test
    public void firmwareVersionComesFromTheWatch() {
        connected();
        send("getFirmwareVersion", null);
        dart.waitMs(500);
        List<?> data = (List<?>) received(19).get(0).get("data");
        assertEquals("W1", ((String) data.get(0)).trim());
        assertEquals(list(0, MAC, 1, "2.3", "1.0.4"), data.subList(1, 6));
    }

    /**
     * Records for DAY and two real-data sets are stored on the Watch. Seven health types and two
     * real-data types are then requested together. The events checked carry sleep (162), steps
     * (163), heart (164), sport (165), oxygen (167), blood pressure (173), swim (182) and the two
     * real-data sets (178, 179).
     */
    @Test
    public void healthRecordsAndRealDataAreParsedIntoTheEvents() throws Exception {
        connected();
        w.putRecords(new JSONObject("{date:'" + DAY + "', sleep:[[1,23,10],[2,1,40]], steps:[[120,5,80],[300,12,210]],"
                + " heart:[[8,0,0,72],[9,30,0,95]], oxygen:[[8,0,0,97],[9,0,0,95]], bloodPressure:[[8,0,0,121,79]],"
                + " sport:[{sportType:3,hour:7,minute:15,duration:1800,distance:5200,calorie:310,step:6400,avgHeart:140}],"
                + " swim:{swimType:1,hour:18,swimTime:1200,swimLength:25,postures:[[1,40],[2,36]],laps:[60,58]}}"));
        w.putRealData(new JSONObject("{type:2, values:[88]}"));
        w.putRealData(new JSONObject("{type:3, values:[4321, 3.5, 180.25]}"));
        for (int type : new int[]{2, 3, 4, 5, 7, 13, 22}) {
            send("getDeviceHealthData", list(type, DAY));
        }
        send("getDeviceRealData", 2);
        send("getDeviceRealData", 3);
        dart.waitMs(3000);

        // The date arrives as year, month and day integers at the head of the sleep data.
        assertEquals(list(2024, 5, 1), ((List<?>) received(162).get(0).get("data")).subList(0, 3));
        assertEquals(map("sleepMode", 2, "sleepHour", 1, "sleepMinute", 40), at(received(162).get(0), "data", 3, 1));
        // The second steps entry [300, 12, 210] is read back with step 300, distance 210 and hour
        // 1.
        assertEquals(300, at(received(163).get(0), "data", 0, 1, "step"));
        assertEquals(210, at(received(163).get(0), "data", 0, 1, "distance"));
        assertEquals(1, at(received(163).get(0), "data", 0, 1, "hour"));
        assertEquals(95, at(received(164).get(0), "data", 0, 1, "heart"));
        assertEquals(30, at(received(164).get(0), "data", 0, 1, "minute"));
        Map<?, ?> sport = (Map<?, ?>) at(received(165).get(0), "data", 0, 0);
        // The sport year is 2024, taken from DAY, because the sport record itself holds no year.
        assertEquals(list(3, 2024, 7, 1800, 5200, 310, 6400, 140), list(sport.get("sportType"), sport.get("year"),
                sport.get("hour"), sport.get("duration"), sport.get("distance"), sport.get("calorie"), sport.get("step"), sport.get("avgHeart")));
        Map<?, ?> oxygen = (Map<?, ?>) at(received(167).get(0), "data");
        // Max 97, min 95 and average 96 derive from the two samples 97 and 95, since (97 + 95) / 2
        // = 96.
        assertEquals(list(97, 95, 96, 2), list(oxygen.get("MaxOxygen"), oxygen.get("MinOxygen"), oxygen.get("AvgOxygen"),
                ((List<?>) oxygen.get("OxygenDetailDataList")).size()));
        assertEquals(121, at(received(173).get(0), "data", 0, 0, "heightBlood"));
        assertEquals(79, at(received(173).get(0), "data", 0, 0, "minBlood"));
        Map<?, ?> swim = (Map<?, ?>) at(received(182).get(0), "data", 0);
        // swimNumber 2 equals the number of laps given, [60, 58].
        assertEquals(list(1, 1200, 25, 2), list(swim.get("swimType"), swim.get("swimTime"), swim.get("swimLength"), swim.get("swimNumber")));
        assertEquals(list(map("posture", 1, "paddlingNumber", 40), map("posture", 2, "paddlingNumber", 36)), swim.get("swimPostureList"));
        assertEquals(list(60, 58), swim.get("swimNumberList"));
        assertEquals(list(88), received(178).get(0).get("data"));
        assertEquals(list(4321, 3.5, 180.25), received(179).get(0).get("data"));

        // Seconds since the epoch for noon on DAY in the default time zone, narrowed to int.
        // Requesting oxygen by this timestamp returns the same data as the request by day.
        int noon = (int) (new GregorianCalendar(2024, Calendar.MAY, 1, 12, 0).getTimeInMillis() / 1000);
        send("BLE_COMMAND_a2d_getOxygen_pack", noon);
        dart.waitMs(500);
        assertEquals(2, received(167).size());
        assertEquals(oxygen, received(167).get(1).get("data"));

        // Neither a day written without dashes nor real-data type 5, for which nothing is stored,
        // adds a frame, so neither request reached the Watch.
        int frames = w.frames.size();
        send("getDeviceHealthData", list(3, "20240501"));
        send("getDeviceRealData", 5);
        dart.waitMs(500);
        assertEquals(frames, w.frames.size());
    }

    /**
     * A swim frame that announces two laps but carries only one is cut off by a disconnect. After
     * reconnecting, the next full swim record must parse on its own, with its own laps 60 and 58
     * and none of the leftover 61.
     */
    @Test
    public void aSwimRecordCutOffByTheLinkDoesNotSpoilTheNextOne() throws Exception {
        connected();
        byte[] firstPart = new byte[38]; // the swim header for two laps, then only one lap
        // Index 18 holds the lap count 2, and index 37, the last one, holds 61, which must not
        // show up later.
        firstPart[18] = 2;
        firstPart[37] = 61;
        // 0xB6 is 182, the command of the swim events, yet no event follows for the incomplete
        // record.
        w.send(10, 0xB6, firstPart);
        dart.waitMs(300);
        assertTrue(received(182).isEmpty());
        dart.call("disConnectDevice", null);
        dart.waitMs(300);
        dart.call("connect", map("id", MAC));
        dart.waitMs(1000);
        w.putRecords(new JSONObject("{date:'" + DAY + "', swim:{swimType:1, swimTime:1200, laps:[60,58]}}"));
        send("getDeviceHealthData", list(22, DAY));
        dart.waitMs(500);
        Map<?, ?> swim = (Map<?, ?>) at(received(182).get(0), "data", 0);
        assertEquals(list(1, 1200), list(swim.get("swimType"), swim.get("swimTime")));
        assertEquals(list(60, 58), swim.get("swimNumberList"));
    }

    /**
     * A frame (13, 4) with no payload becomes a press and release of the play/pause media key on
     * AudioManager and adds no event. A frame (4, 70) reaches Flutter as command 70, with its byte
     * given as the string "1".
     */
    @Test
    public void musicKeyFromTheWatchGoesToAudioManagerNotFlutter() {
        connected();
        AudioManager audio = dart.activity().getSystemService(AudioManager.class);
        int events = dart.events.size();
        w.send(13, 4, new byte[0]);
        dart.waitMs(300);
        List<KeyEvent> keys = shadowOf(audio).getDispatchedMediaKeyEvents();
        assertEquals(list(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE),
                keys.stream().map(KeyEvent::getKeyCode).collect(Collectors.toList()));
        assertEquals(list(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP), keys.stream().map(KeyEvent::getAction).collect(Collectors.toList()));
        assertEquals(events, dart.events.size());

        w.send(4, 70, new byte[]{1}); // a frame MainActivity does forward
        dart.waitMs(300);
        assertEquals(list("1"), received(70).get(0).get("data"));
    }

    /**
     * At the default MTU the 38-byte alarm frame goes out as 20 and 18 bytes. After changeMtu 64,
     * the link reports MTU 64 and the next alarm frame goes out as one 38-byte chunk. The
     * configuration read afterwards shows hour 5, so that single write arrived whole.
     */
    @Test
    public void longFramesGoOutInChunksOfTheMtu() {
        connected();
        ArrayList<Object> alarm = list(map("enable", true, "hour", 6, "minute", 45, "repeat", "1111111", "type", 0));
        int from = w.chunkSizes.size();
        send("setAlarmClock", alarm);
        dart.waitMs(400);
        assertEquals(list(20, 18), new ArrayList<>(w.chunkSizes.subList(from, w.chunkSizes.size())));

        send("changeMtu", 64);
        dart.waitMs(200);
        assertEquals(64, w.links().get(0).mtu());
        from = w.chunkSizes.size();
        alarm = list(map("enable", true, "hour", 5, "minute", 15, "repeat", "1111111", "type", 0));
        send("setAlarmClock", alarm);
        // Before this call received(47) is empty in this test, so get(0) below is this reply.
        send("getDeviceConfiguration", null); // its 87-byte reply comes back in two notifications
        dart.waitMs(600);
        assertEquals(38, (int) w.chunkSizes.get(from));
        assertEquals(5, at(received(47).get(0), "data", 0, 0, "hour"));
    }

    /**
     * DartSide.call throws synchronously here, so the app's "Unexpected value" message reaches the
     * test as the exception message.
     */
    @Test
    public void anUnknownSendDataMethodIsAnError() {
        dart = DartSide.start();
        RuntimeException e = assertThrows(RuntimeException.class, () -> send("noSuchMethod", null));
        assertTrue(e.getMessage(), e.getMessage().contains("Unexpected value"));
    }

    private void connected() {
        connected("W1");
    }

    /** Starts the app, lets the watch appear under that name, scans and connects it. */
    private void connected(String name) {
        // Fails at once if the last connectState after one second is not 3, so later assertions
        // never run against an unlinked watch.
        scanned(name);
        dart.call("connect", map("id", MAC));
        dart.waitMs(1000);
        assertEquals(3, last(states()));
    }

    /** Starts the app, lets the watch appear under that name and scans it. */
    private void scanned(String name) {
        // A fresh DartSide replaces any earlier one; the 1200 ms wait outlasts the 1000 ms scan
        // timeout.
        dart = DartSide.start();
        w = Watch.appear(name, MAC);
        dart.call("startScan", map("timeout", 1000));
        dart.waitMs(1200);
    }

    /**
     * With null params the key is left out of the request entirely rather than mapped to null.
     */
    private void send(String method, Object params) {
        HashMap<String, Object> request = map("method", method);
        if (params != null) {
            request.put("params", params);
        }
        dart.call("sendData", request);
    }

    /**
     * Keeps events in arrival order; states, commands and received all build on this order.
     */
    private List<Map<String, Object>> named(String name) {
        return dart.events.stream().filter(e -> name.equals(e.get("eventName"))).collect(Collectors.toList());
    }

    private List<Object> states() {
        return named("connectState").stream().map(e -> e.get("state")).collect(Collectors.toList());
    }

    private List<Object> commands() {
        return named("receiveData").stream().map(e -> e.get("command")).collect(Collectors.toList());
    }

    /**
     * Compares through Integer.equals, so events with no command are skipped without error.
     */
    private List<Map<String, Object>> received(int command) {
        return named("receiveData").stream().filter(e -> Integer.valueOf(command).equals(e.get("command")))
                .collect(Collectors.toList());
    }

    /** Walks an event: a String steps into a map, an Integer into a list. */
    private static Object at(Object value, Object... path) {
        // For example, at(config, "data", 0, 1, "repeat") takes config's "data", its element 0,
        // that list's element 1, then "repeat"; a step of the wrong kind throws
        // ClassCastException.
        for (Object step : path) {
            value = step instanceof Integer ? ((List<?>) value).get((Integer) step) : ((Map<?, ?>) value).get(step);
        }
        return value;
    }

    /**
     * Returns null for an empty list, so a check such as assertEquals(3, last(states())) fails
     * with a message instead of throwing.
     */
    private static Object last(List<Object> values) {
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    /**
     * Same pairing rules as elsewhere: odd counts, non-String keys and repeated keys behave as in
     * any alternating key-value list built this way.
     */
    private static HashMap<String, Object> map(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static ArrayList<Object> list(Object... items) {
        // Copies into a growable ArrayList, unlike the fixed-size view that Arrays.asList returns.
        return new ArrayList<>(Arrays.asList(items));
    }
}
