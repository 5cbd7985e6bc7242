/*
 * Exercises BluetoothHelper calls made straight from Java rather than through the method channel:
 * starting a Nordic DFU service and forwarding its progress, and connecting with listeners while a
 * write-result callback is switched on. Each test first builds a helper through helperWithWatch.
 * That helper needs the adapter enabled and the Watch at MAC present before BluetoothHelper is
 * constructed. The DFU test then sends the DFU progress broadcasts itself through
 * LocalBroadcastManager. The callback test reads back the Watch's chunk sizes and the write
 * results the helper reported.
 */
package com.belvinor.bluetooth;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belvinor.bluetooth.bean.BluetoothLeDevice;
import com.belvinor.bluetooth.callback.IConnectListener;
import com.belvinor.bluetooth.callback.IDFUProgressCallback;
import com.belvinor.bluetooth.command.BluetoothSendManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import no.nordicsemi.android.dfu.DfuBaseService;
import standin.DartSide;
import standin.Watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library's public calls that no app screen uses: Nordic DFU and callback mode.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    /**
     * Address under which helperWithWatch makes the Watch appear; the DFU test shows that a
     * different address starts no service.
     */
    private static final String MAC = "C0:11:22:33:44:55";

    /**
     * Robolectric's application, shared by the helper, by the started-service queue read through
     * shadowOf and by the local broadcasts that progress sends.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Enables the adapter and adds the Watch before constructing BluetoothHelper, so the helper
     * starts with Bluetooth on and the watch present; both tests rely on this order.
     */
    private BluetoothHelper helperWithWatch() {
        app.getSystemService(BluetoothManager.class).getAdapter().enable();
        Watch.appear("W1", MAC);
        return new BluetoothHelper(app);
    }

    /**
     * A start for the known MAC queues one service intent naming ECELLDFUService with the file
     * path and address extras, while a start for an address that never appeared queues none. The
     * listener is a dynamic proxy, so every IDFUProgressCallback method is recorded by name and
     * arguments and checked to run on the main looper.
     */
    @Test
    public void dfuStartsTheServiceAndForwardsProgressOnTheMainThread() {
        BluetoothHelper helper = helperWithWatch();
        helper.startDfu("/data/fw.zip", MAC);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ECELLDFUService.class.getName(), started.getComponent().getClassName());
        assertEquals("/data/fw.zip", started.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertEquals(MAC, started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // The previous getNextStartedService drained the queue, so null here means this call
        // started nothing.
        helper.startDfu("/data/fw.zip", "C0:00:00:00:00:01");
        assertNull(shadowOf(app).getNextStartedService());

        List<String> heard = new ArrayList<>();
        helper.registerDfuListener((IDFUProgressCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IDFUProgressCallback.class}, (proxy, method, args) -> {
                    assertTrue(Looper.myLooper() == Looper.getMainLooper());
                    heard.add(method.getName() + Arrays.toString(args));
                    return null;
                }));
        // Percent 42 arrives while the listener is registered; each 50 ms wait lets the
        // main-thread delivery happen before the next step.
        progress(42);
        DartSide.waitMs(50);
        helper.unregisterDfuListener();
        // Sent after unregistering, so percent 43 must leave no trace and heard keeps exactly one
        // entry.
        progress(43);
        DartSide.waitMs(50);
        // Arguments come in the order address, percent, speed, average speed, current part, total
        // parts, matching the extras progress puts: 42, 1.5, 0.5, 1 and 2 pass through unchanged.
        assertEquals(Arrays.asList("onProgressChanged[" + MAC + ", 42, 1.5, 0.5, 1, 2]"), heard);
    }

    /**
     * connect2 reports states 2 then 3 to the given listener within 500 ms. With callback mode on,
     * one setAlarmClock frame goes out as chunks of 20 and 18 bytes and the consumer gets true
     * twice. Once the Watch refuses writes, the next send adds a single false.
     */
    @Test
    public void callbackModeWritesStraightToTheWatchAndReportsEachWrite() {
        BluetoothHelper helper = helperWithWatch();
        ArrayList<IConnectListener> listeners = new ArrayList<>();
        List<Integer> states = new ArrayList<>();
        // Only onConnectState records anything; the other listener methods stay empty.
        listeners.add(new IConnectListener() {
            @Override
            public void onScanDevice(BluetoothLeDevice device) {
            }

            @Override
            public void onConnectDevice(BluetoothDevice device) {
            }

            @Override
            public void onCommand_d2a(byte[] command) {
            }

            @Override
            public void onConnectState(int state) {
                states.add(state);
            }
        });
        helper.connect2(MAC, listeners);
        DartSide.waitMs(500);
        assertEquals(Arrays.asList(2, 3), states);

        List<Boolean> results = new ArrayList<>();
        helper.setCallbackMode(true, results::add);
        ArrayList<HashMap<String, Object>> alarms = new ArrayList<>();
        // A single empty alarm map is enough to build a 38-byte frame, which a 20-byte chunk limit
        // splits into 20 plus 18.
        alarms.add(new HashMap<>());
        helper.send(BluetoothSendManager.setAlarmClock(alarms));
        DartSide.waitMs(200);
        Watch watch = Watch.byMac(MAC);
        assertEquals(Arrays.asList(20, 18), watch.chunkSizes);
        assertEquals(Arrays.asList(true, true), results);
        watch.refuseWrites = true;
        helper.send(BluetoothSendManager.getFirmwareVersion());
        DartSide.waitMs(200);
        assertEquals(Arrays.asList(true, true, false), results);
    }

    /**
     * Builds a BROADCAST_PROGRESS intent with DfuBaseService's extra keys and fixed speeds 1.5 and
     * 0.5 and part 1 of 2, so only the percent differs between calls.
     */
    private void progress(int percent) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, MAC)
                .putExtra(DfuBaseService.EXTRA_DATA, percent)
                .putExtra(DfuBaseService.EXTRA_SPEED_B_PER_MS, 1.5f)
                .putExtra(DfuBaseService.EXTRA_AVG_SPEED_B_PER_MS, 0.5f)
                .putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1)
                .putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 2));
    }
}
