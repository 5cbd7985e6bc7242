// The library's short example: the public calls of com.belvinor.bluetooth.BluetoothHelper that
// no app screen uses, on the stand-in watch under Robolectric. Run by standin.Start (see the
// README); not a test.
package examples;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belvinor.bluetooth.BluetoothHelper;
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

import no.nordicsemi.android.dfu.DfuBaseService;
import standin.DartSide;
import standin.Watch;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the watch link library's BluetoothHelper through calls that no app screen makes, inside
 * Robolectric, and prints what happens instead of asserting anything. It starts the DFU service
 * for a known address and for an unknown one, then feeds DFU progress broadcasts to a proxy
 * callback before and after unregistering it. Last, it connects and sends two frames in callback
 * mode, the second after the watch has been told to refuse writes. Pauses with DartSide.waitMs
 * come between steps so that main-thread deliveries can print before the next step runs.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    /**
     * One address is used for the watch, the DFU start, the connection and every progress
     * broadcast, so all of them concern the same device.
     */
    private static final String MAC = "C0:11:22:33:44:55";

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // Turns the Robolectric adapter on before any helper call is made.
        app.getSystemService(BluetoothManager.class).getAdapter().enable();
        Watch watch = Watch.appear("Ranvoo W1", MAC);
        BluetoothHelper helper = new BluetoothHelper(app);

        // Nordic DFU: startDfu starts ECELLDFUService for a named watch; Android records the start.
        helper.startDfu("/sdcard/watch-dfu.zip", MAC);
        // getNextStartedService hands back and removes the oldest recorded start, so the later
        // call sees only what the second startDfu started, or null if it started nothing.
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("DFU service started: " + started.getComponent().getClassName()
                + " file=" + started.getStringExtra(DfuBaseService.EXTRA_FILE_PATH)
                + " address=" + started.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // No watch has appeared under this address, so the print after it shows what startDfu does
        // for an unnamed device.
        helper.startDfu("/sdcard/watch-dfu.zip", "C0:00:00:00:00:01");
        System.out.println("DFU for an unnamed device: " + shadowOf(app).getNextStartedService());

        // The DFU library's progress broadcasts, sent the way its service sends them, reach the
        // callback on the main thread while registered.
        IDFUProgressCallback callback = (IDFUProgressCallback) Proxy.newProxyInstance(
                IDFUProgressCallback.class.getClassLoader(), new Class<?>[]{IDFUProgressCallback.class},
                (proxy, method, args) -> {
                    // The proxy answers every method of the interface the same way, so the output
                    // names whichever callback each broadcast reached, with its arguments.
                    System.out.println("DFU callback " + method.getName() + " " + Arrays.toString(args));
                    return null;
                });
        helper.registerDfuListener(callback);
        // The three values are a DFU state constant, a plain percentage and the completion
        // constant, all sent for the same address.
        progress(app, DfuBaseService.PROGRESS_CONNECTING);
        progress(app, 42);
        progress(app, DfuBaseService.PROGRESS_COMPLETED);
        // LocalBroadcastManager.sendBroadcast delivers later on the main thread, so this pause
        // comes before unregistering; without it the three broadcasts could still be pending when
        // the listener goes.
        DartSide.waitMs(100);
        helper.unregisterDfuListener();
        // This broadcast is sent after unregistering, and the message printed after the pause
        // expects no callback output for it.
        progress(app, 99);
        DartSide.waitMs(100);
        System.out.println("after unregisterDfuListener: no more callbacks");

        // Callback mode: send() writes straight to the watch (chunked at the MTU) and each
        // write's outcome comes back through the ResultCallback.
        ArrayList<IConnectListener> listeners = new ArrayList<>();
        // Only connection states are printed; the other callbacks are left empty.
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
                System.out.println("connect state " + state);
            }
        });
        // The same ArrayList object goes to setConnectListeners and to connect2.
        helper.setConnectListeners(listeners);
        helper.connect2(MAC, listeners);
        // Gives the link time to come up before callback mode is switched on and frames are sent.
        DartSide.waitMs(500);
        helper.setCallbackMode(true, success -> System.out.println("write completed: " + success));
        // One alarm described by an empty map is enough for setAlarmClock to build a frame.
        ArrayList<HashMap<String, Object>> alarms = new ArrayList<>();
        alarms.add(new HashMap<>());
        helper.send(BluetoothSendManager.setAlarmClock(alarms));
        DartSide.waitMs(200);
        // chunkSizes shows how send split the alarm frame into writes.
        System.out.println("the watch took chunks of " + watch.chunkSizes);
        // Makes the watch refuse writes before the next send, so the printed result shows what is
        // reported for a refused write.
        watch.refuseWrites = true;
        helper.send(BluetoothSendManager.getDeviceConfiguration());
        // The final pause keeps run alive until the result of the refused write has been printed.
        DartSide.waitMs(200);
    }

    /**
     * Builds the broadcast with the progress action and the extras that DfuBaseService puts on it;
     * the speeds are fixed values and the part is always 1 of 1.
     */
    private static void progress(Application app, int percent) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, MAC)
                .putExtra(DfuBaseService.EXTRA_DATA, percent)
                .putExtra(DfuBaseService.EXTRA_SPEED_B_PER_MS, 1.5f)
                .putExtra(DfuBaseService.EXTRA_AVG_SPEED_B_PER_MS, 1.2f)
                .putExtra(DfuBaseService.EXTRA_PART_CURRENT, 1)
                .putExtra(DfuBaseService.EXTRA_PARTS_TOTAL, 1));
    }
}
