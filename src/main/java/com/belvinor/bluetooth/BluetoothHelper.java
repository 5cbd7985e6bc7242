/*
 * Manages one BLE GATT link on Android. It validates an address, opens a GATT client and tracks a
 * numeric connection state: 2 connecting, 3 connected, 4 disconnected, and 0 once the auto-connect
 * timeout gives up. It reports that state, the connected device and incoming command bytes to a
 * shared list of IConnectListener. Outgoing bytes go either straight to writeData or through a
 * BydSender worker; writeData splits them into mtuSize chunks kept in writeQueue, and
 * onCharacteristicRead advances that queue. Incoming notifications feed an ECELLReceiveCommand
 * buffer, and a main-looper handler carries commands, writes and reply timers between these
 * workers. It also reads firmware JSON, starts Nordic DFU and runs a background auto-connect
 * thread.
 */
package com.belvinor.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.belvinor.bluetooth.bean.BleUuids;
import com.belvinor.bluetooth.bydmanager.ConnectTimeoutTask;
import com.belvinor.bluetooth.bydmanager.DfuCallbackForwarder;
import com.belvinor.bluetooth.bydmanager.ReceivePoller;
import com.belvinor.bluetooth.callback.GattEventListener;
import com.belvinor.bluetooth.callback.IConnectListener;
import com.belvinor.bluetooth.callback.IDFUProgressCallback;
import com.belvinor.bluetooth.callback.LeScanHandler;
import com.belvinor.bluetooth.callback.ResultCallback;
import com.belvinor.bluetooth.utils.DebugLog;
import com.belvinor.bluetooth.utils.FileUtils;
import com.belvinor.bluetooth.utils.PrefUtils;
import com.belvinor.bluetooth.utils.PrefsStore;
import com.belvinor.bluetooth.utils.ThreadPool;
import com.belvinor.bluetooth.utils.Utils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONObject;

/**
 * GattCallback, created in connect2 with this helper passed as both arguments, delivers GATT
 * events here through GattEventListener.
 */
public class BluetoothHelper implements GattEventListener {
    private static final String LOG_TAG = "[LogHelper]";
    private static final String VERSION = "1.2.5";

    private Context context;
    private String deviceAddress;
    private BluetoothDevice remoteDevice;
    private BluetoothGatt bluetoothGatt;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGattService gattService;
    private UUID serviceUuid;
    /**
     * Starts at 0; set to 2 by connect2 or an auto-connect scan, to 3 by onServicesDiscovered, to
     * 4 by disconnect and to 0 by noConnectTask.
     */
    private int connectState;
    /**
     * Reply timer built once in onServicesDiscovered. Message 5 posts it for 8 s; message 4, a
     * matching reply in onCharacteristicChanged or a rejected write removes it.
     */
    private ReceivePoller timeoutTask;
    private BluetoothGattCharacteristic writeCharacteristic;
    private ECELLReceiveCommand receiveCommand;
    private BydSender bydSender;
    /**
     * Posted for 20 s by connect2, then removed and nulled by onServicesDiscovered or disconnect,
     * so the next connect2 makes a new one.
     */
    private ConnectTimeoutTask connectTimeoutTask;
    /**
     * Chunk size for writeData: 20 bytes until onMtuChanged stores the negotiated value.
     */
    private int mtuSize = 20;
    private DfuCallbackForwarder dfuProgressListener;
    /**
     * When true, send writes directly and bypasses bydSender, and onCharacteristicRead reports
     * each result to dataCallback.
     */
    private boolean callbackMode = false;
    private ResultCallback dataCallback;
    private AutoConnectThread autoConnectThread;
    private PrefsStore prefs;
    private LeScanHandler scanCallback;
    private ConnectStateReceiver connectStateReceiver;
    private IntentFilter intentFilter;
    private GattCallback gattCallback;

    /**
     * Holds chunks of large writes. The head is the chunk being written; a successful
     * onCharacteristicRead removes it and writes the next one.
     */
    private Queue<byte[]> writeQueue = new LinkedList<>();
    private ThreadPool threadPool = new ThreadPool(8, 64, 10 * 1000);
    private ArrayList<IConnectListener> connectListeners;
    /**
     * Ensures only one pending noConnectTask. AutoConnectThread sets it when posting the task;
     * setConnectState(3) and the task itself clear it.
     */
    private boolean timeoutPending = false;

    /**
     * Runs on the main looper, so listener dispatch and queued writes happen on the UI thread.
     * Message codes: 1 sends received command bytes to listeners, 2 writes bytes, 3 clears the
     * receive buffer, 4 cancels the reply timer, 5 starts it.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // 将收到的指令分发给所有监听者
                    if (connectListeners != null && connectListeners.size() > 0) {
                        // Null entries in the list are skipped, so a listener slot can be cleared
                        // without breaking dispatch.
                        for (int i = 0; i < connectListeners.size(); i++) {
                            if (connectListeners.get(i) != null) {
                                connectListeners.get(i).onCommand_d2a((byte[]) msg.obj);
                            }
                        }
                    }
                    break;
                case 2:
                    writeData((byte[]) msg.obj);
                    break;
                case 3:
                    if (receiveCommand != null) {
                        receiveCommand.dataClear();
                    }
                    break;
                case 4:
                    if (timeoutTask != null) {
                        handler.removeCallbacks(timeoutTask);
                    }
                    break;
                case 5:
                    if (timeoutTask != null) {
                        // The reply timer gets 8 s; if no reply arrives first, timeoutTask runs.
                        handler.postDelayed(timeoutTask, 8000);
                    }
                    DebugLog.log(LOG_TAG, "timer is start");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Leaves context, manager and adapter unset; initBluetooth is only called by the other
     * constructor, so bluetoothAdapter stays null until then.
     */
    public BluetoothHelper() {
    }

    /**
     * Looks up the Bluetooth service right away. A failure is only logged and leaves
     * bluetoothAdapter null, which makes connect2 return false.
     */
    public BluetoothHelper(Context context) {
        this.context = context;
        Log.d(LOG_TAG, "BYD Bluetooth version is " + VERSION);
        initBluetooth();
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Keeps a manager found earlier but always reads the adapter again. Returns false when either
     * lookup yields null.
     */
    private boolean initBluetooth() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(LOG_TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(LOG_TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Closes any previous GATT unless a connection is in progress, so at most one client is open
     * per helper. Returns true once the connect is posted, not when the link is up; the outcome
     * arrives through GattCallback and the 20 s ConnectTimeoutTask.
     */
    public synchronized boolean connect2(String address, final ArrayList<IConnectListener> iConnectListeners) {
        final BluetoothDevice device;
        // An adapter that exists but is switched off rejects here; a null adapter falls through to
        // the next check.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            Log.d(LOG_TAG, "BluetoothAdapter is not enable");
            return false;
        }

        if (bluetoothAdapter == null || address == null) {
            Log.d(LOG_TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Validation uses the upper-cased, trimmed form. For example, " aa:bb:cc:dd:ee:ff" passes,
        // but deviceAddress later stores the raw argument unchanged.
        if (!BluetoothAdapter.checkBluetoothAddress(address.toUpperCase().trim())) {
            Log.d(LOG_TAG, "invalid BT address");
            return false;
        }

        // 2：连接中
        if (connectState == 2) {
            Log.d(LOG_TAG, "Bluetooth is connecting");
            return false;
        }
        // Any open client is released before a new one is created, which keeps at most one GATT
        // client per helper.
        closeGatt();

        device = bluetoothAdapter.getRemoteDevice(address.toUpperCase().trim());
        if (deviceAddress != null && address.equals(deviceAddress) && bluetoothGatt != null) {
            Log.d(LOG_TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (!bluetoothGatt.connect()) {
                return false;
            } else {
                if (connectTimeoutTask == null) {
                    connectTimeoutTask = new ConnectTimeoutTask(this);
                }
                handler.postDelayed(connectTimeoutTask, 20000);// 设置定时器，判断连接是否超时
                DebugLog.log(LOG_TAG, "connect time start");
                deviceAddress = address;
                remoteDevice = device;
                connectState = 2;
                for (int i = 0; i < connectListeners.size(); i++) {
                    connectListeners.get(i).onConnectState(connectState);
                }

                return true;
            }
        }

        if (device == null) {
            Log.d(LOG_TAG, "Device not found.  Unable to connect.");
            return false;
        }

        if (gattCallback == null) {
            Log.d(LOG_TAG, "BluetoothGattCallback is null");
            gattCallback = new GattCallback(this, this);
        }
        // The new list is stored before setConnectState at the end, so that call reports state 2
        // to these listeners. Unlike setConnectListeners, this does not register the adapter
        // on/off receiver.
        this.connectListeners = iConnectListeners;
        // connectGatt runs later on the main thread, so bluetoothGatt is still null when connect2
        // returns, and calls made before the post runs see null.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // We want to directly connect to the device, so we are setting the autoConnect
                // parameter to false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From API 23 the LE transport is requested explicitly, so dual-mode devices
                    // are not reached over classic Bluetooth.
                    bluetoothGatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                } else {
                    bluetoothGatt = device.connectGatt(context, false, gattCallback);
                }
            }
        });
        if (connectTimeoutTask == null) {
            connectTimeoutTask = new ConnectTimeoutTask(this);
        }
        // Twenty seconds for service discovery. onServicesDiscovered removes this timer; otherwise
        // ConnectTimeoutTask runs.
        handler.postDelayed(connectTimeoutTask, 20 * 1000);// 设置定时器，判断连接是否超时
        DebugLog.log(LOG_TAG, "connect time start");
        deviceAddress = address;
        remoteDevice = device;
        connectState = 2;
        setConnectState(connectState);
        return true;
    }

    /**
     * Stops the workers and both timers and drops gattCallback, so the next connect2 builds a
     * fresh one. bluetoothGatt stays open here; closeGatt must follow to release it, as onReady
     * does.
     */
    public synchronized void disconnect() {
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.d(LOG_TAG, "BluetoothAdapter not initialized");
            return;
        }
        bluetoothGatt.disconnect();
        if (receiveCommand != null) {
            receiveCommand.cancel();
            receiveCommand = null;
        }
        if (bydSender != null) {
            bydSender.cancel();
            bydSender = null;
        }
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
        if (connectTimeoutTask != null) {
            handler.removeCallbacks(connectTimeoutTask);
            connectTimeoutTask = null;
        }
        gattCallback = null;
        deviceAddress = null;
        remoteDevice = null;
        // 4：已断开
        if (connectState != 4) {
            setConnectState(4);
        }
    }

    /**
     * Reads the MAC that onServicesDiscovered saved under USER/MAC. The first valid call starts
     * AutoConnectThread; later calls wake it for another round. It does nothing while connecting
     * (2), while connected (3) or while the adapter is off.
     */
    public synchronized void autoConnectDevice() {
        Log.i(LOG_TAG, "[autoConnectDevice] begin");
        String address = PrefUtils.getValue(context, "USER", "MAC").toString();

        if (!TextUtils.isEmpty(address)) {
            if (!BluetoothAdapter.checkBluetoothAddress(address)) {
                Log.i(LOG_TAG, "[autoConnectDevice] invalid BT address");
                return;
            }

            if (getConnectState() == 2) {
                Log.i(LOG_TAG, "[autoConnectDevice] ble is connecting");
                return;
            }

            if (getConnectState() == 3) {
                Log.i(LOG_TAG, "[autoConnectDevice] ble is connected");
                return;
            }

            if (!bluetoothAdapter.isEnabled()) {
                Log.i(LOG_TAG, "[autoConnectDevice] BT is off");
                return;
            }

            if (autoConnectThread == null) {
                autoConnectThread = new AutoConnectThread();
                autoConnectThread.start();
            } else {
                autoConnectThread.wakeUp();
            }

        } else {
            Log.i(LOG_TAG, "[autoConnectDevice] address is null");
        }
    }

    /**
     * Clears the cached service table through refreshGatt before closing. Setting the field to
     * null afterwards makes writeData skip its service lookup.
     */
    public void closeGatt() {
        if (bluetoothGatt == null) {
            Log.d(LOG_TAG, "mBluetoothGatt is null");
            return;
        }
        refreshGatt(bluetoothGatt);
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * Reaches BluetoothGatt's hidden refresh method by reflection. Any failure, such as the method
     * being absent, is printed and reported as false.
     */
    public boolean refreshGatt(BluetoothGatt gatt) {
        if (gatt != null) {
            try {
                Method refresh = gatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    return (Boolean) refresh.invoke(gatt);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Data is dropped unless the state is 3. In callback mode the write happens on the caller's
     * thread; otherwise it is handed to bydSender, which exists only between connection and
     * disconnect.
     */
    public synchronized void send(byte[] arrays) {
        if (connectState != 3) {
            Log.d(LOG_TAG, "bluetooth is not connected");
            return;
        }

        if (callbackMode) {
            writeData(arrays);
        } else {
            if (bydSender == null) {
                Log.d(LOG_TAG, "BYDSend is null");
                return;
            }
            bydSender.addData(arrays);
        }
    }

    /**
     * The negotiated size arrives later in onMtuChanged; bluetoothGatt must already be non-null
     * when this is called.
     */
    public void requestMtu(int mtu) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bluetoothGatt.requestMtu(mtu);
        }
    }

    /**
     * Each call finds the service and write characteristic again by UUID from the current service
     * list, and disconnects if either is missing. With bluetoothGatt null it keeps the
     * characteristic cached from an earlier call.
     */
    public void writeData(byte[] arrays) {
        if (arrays == null || arrays.length == 0) {
            return;
        }
        if (bluetoothGatt != null) {
            List<BluetoothGattService> gattServices = bluetoothGatt.getServices();
            BluetoothGattService gattService = null;
            if (gattServices != null && gattServices.size() > 0) {
                for (int i = 0; i < gattServices.size(); i++) {
                    if (gattServices.get(i).getUuid() != null && gattServices.get(i).getUuid().equals(BleUuids.SERVICE_UUID)) {
                        gattService = bluetoothGatt.getService(gattServices.get(i).getUuid());
                        break;
                    }
                }
            }

            if (gattService != null) {
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                if (gattCharacteristics != null && gattCharacteristics.size() > 0) {
                    for (int i = 0; i < gattCharacteristics.size(); i++) {
                        if (gattCharacteristics.get(i).getUuid() != null && gattCharacteristics.get(i).getUuid().equals(BleUuids.WRITE_CHARACTERISTIC_UUID)) {
                            writeCharacteristic = gattService.getCharacteristic(gattCharacteristics.get(i).getUuid());
                            break;
                        }
                    }
                }

                if (writeCharacteristic == null) {
                    Log.d(LOG_TAG, "Characteristic is null");
                    disconnect();
                    return;
                }
            } else {
                Log.d(LOG_TAG, "service is null");
                disconnect();
                return;
            }
        }
        int length = arrays.length;//原始byte数组长度
        // A payload that fits in one chunk is written at once without touching writeQueue.
        if (length <= mtuSize) {
            if (writeCharacteristic == null) {
                return;
            }
            writeCharacteristic.setValue(arrays);
            if (bluetoothGatt != null) {
                // A write refused by the stack cancels the reply timer and reports failure to
                // bydSender, since no reply will come.
                if (!bluetoothGatt.writeCharacteristic(writeCharacteristic)) {
                    Log.d(LOG_TAG, "write not characteristic");
                    if (timeoutTask != null) {
                        handler.removeCallbacks(timeoutTask);
                    }
                    if (bydSender != null) {
                        bydSender.onResult(false);
                    }
                }
            }
        } else {
            // Example: 45 bytes with mtuSize 20 gives num 2 and lastPacketSize 5, so chunks of 20,
            // 20 and 5 bytes are queued.
            int num = length / mtuSize;//一共可以分成多少组写入
            int lastPacketSize = length % mtuSize;//不满足mtuSize的byte数
            for (int i = 0; i < num; i++) {
                byte[] rest = new byte[mtuSize];
                System.arraycopy(arrays, i * mtuSize, rest, 0, mtuSize);
                writeQueue.offer(rest);
            }
            if (lastPacketSize != 0) {
                byte[] rest = new byte[lastPacketSize];
                System.arraycopy(arrays, num * mtuSize, rest, 0, lastPacketSize);
                writeQueue.offer(rest);
            }

            // Only the queue head is written here; each following chunk is sent from
            // onCharacteristicRead after the previous one succeeds.
            writeCharacteristic.setValue(writeQueue.peek());
            if (bluetoothGatt != null) {
                if (!bluetoothGatt.writeCharacteristic(writeCharacteristic)) {
                    Log.d(LOG_TAG, "write not characteristic");
                    if (timeoutTask != null) {
                        handler.removeCallbacks(timeoutTask);
                    }
                    if (bydSender != null) {
                        bydSender.onResult(false);
                    }
                }
            }
        }

    }

    public int getConnectState() {
        return connectState;
    }

    public BluetoothDevice getRemoteDevice() {
        return remoteDevice;
    }

    /**
     * The scan callback is created once, holding the listener list that was current at that
     * moment. Starting runs on the thread pool; stopping runs on the caller's thread.
     */
    public void scanDevices(boolean isEnabled) {
        if (scanCallback == null) {
            scanCallback = new LeScanHandler(connectListeners, this, bluetoothAdapter);
        }
        if (isEnabled) {
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    bluetoothAdapter.startLeScan(scanCallback);
                }
            });
        } else {
            bluetoothAdapter.stopLeScan(scanCallback);
        }
    }

    /**
     * Registers the adapter on/off receiver when a non-empty list replaces none or an empty one, and
     * unregisters it when an empty list replaces a non-empty one.
     */
    public void setConnectListeners(ArrayList<IConnectListener> iConnectListeners) {
        if (iConnectListeners.size() <= 0 && connectListeners != null && connectListeners.size() > 0) {
            Log.d(LOG_TAG, "unregisterListener");
            if (connectStateReceiver != null) {
                context.unregisterReceiver(connectStateReceiver);
                connectStateReceiver = null;
            }
        }
        if (iConnectListeners.size() > 0 && (connectListeners == null || connectListeners.size() <= 0)) {
            Log.d(LOG_TAG, "registerListener");
            if (connectStateReceiver == null) {
                connectStateReceiver = new ConnectStateReceiver(context, this);
                intentFilter = new IntentFilter();
                intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                context.registerReceiver(connectStateReceiver, intentFilter);
            }
        }
        // The list is kept by reference, so later edits by the caller show up in every dispatch
        // loop here.
        this.connectListeners = iConnectListeners;
    }

    /**
     * State 3 starts the sender and receiver workers if they are absent, and 4 cancels them.
     * Listeners are notified synchronously on the caller's thread, not through the handler.
     */
    public synchronized void setConnectState(int connectState) {
        this.connectState = connectState;
        // 3：已连接；4：已断开
        if (connectState == 3) {
            // Clearing the flag lets a later auto-connect round post noConnectTask again.
            timeoutPending = false;
            if (bydSender == null) {
                bydSender = new BydSender(handler);
                bydSender.start();
            }
            if (receiveCommand == null) {
                receiveCommand = new ECELLReceiveCommand(handler);
                receiveCommand.start();
            }
        } else if (connectState == 4) {
            if (receiveCommand != null) {
                receiveCommand.cancel();
                receiveCommand = null;
            }
            if (bydSender != null) {
                bydSender.cancel();
                bydSender = null;
            }
        }

        if (connectListeners != null && connectListeners.size() > 0) {
            Log.d(LOG_TAG, "iConnectListeners num = " + connectListeners.size());
            for (int i = 0; i < connectListeners.size(); i++) {
                connectListeners.get(i).onConnectState(connectState);
            }
        }
    }

    public boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Runs the action inline on the main thread; from any other thread it posts the action to the
     * main-looper handler.
     */
    public void runOnMainThread(Runnable action) {
        if (isMainThread()) {
            action.run();
        } else if (handler != null) {
            handler.post(action);
        }
    }


    /**
     * 取消自动连接设备的操作
     */
    private Runnable noConnectTask = new Runnable() {

        @Override
        public void run() {
            Log.e(LOG_TAG, "STATE_NOCONNECT");
            if (getConnectState() != 3) {
                if (autoConnectThread != null) {
                    autoConnectThread.running = false;
                    autoConnectThread.stopThread();
                    autoConnectThread = null;
                }
                setConnectState(0);
                timeoutPending = false;
                handler.removeCallbacks(noConnectTask);
            }
        }
    };

    /**
     * Each round that finds the link down waits 2 s. If the stored device has no cached name it
     * starts an LE scan; otherwise it connects through ECELLBluetoothManager, but only when the
     * saved USER/UUID equals APK_UUID. It then arms noConnectTask once and blocks until wakeUp or
     * stopThread signals it.
     */
    private class AutoConnectThread extends Thread {

        private BluetoothDevice device;
        private boolean running = true;

        private Lock lock = new ReentrantLock();
        private Condition connectCondition;

        public AutoConnectThread() {
            connectCondition = lock.newCondition();
            lock.lock();
            connectCondition.signalAll();
            lock.unlock();
        }

        @Override
        public void run() {
            while (running) {
                if (getConnectState() != 3) {
                    // Defaults to an empty string, which never matches APK_UUID, so no direct
                    // connect is attempted without a saved value.
                    String apkId = (String) PrefUtils.getValueOrDefault(context, "USER", "UUID", "");
                    if (device == null) {
                        String address = Utils.exChange2(PrefUtils.getValue(context, "USER", "MAC"));
                        device = bluetoothAdapter.getRemoteDevice(address);
                    }

                    try {
                        sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    Log.e(LOG_TAG, "auto deviceName = " + device.getName() + " ;  deviceAddress = " + device.getAddress());
                    if (getConnectState() != 3) {
                        // A null name means the system does not know this device yet. The thread
                        // scans instead, and nulls device so the next round reads the address from
                        // preferences again.
                        if (device.getName() == null) {
                            setConnectState(2);
                            bluetoothAdapter.startLeScan(scanCallback);
                            device = null;
                        } else {
                            if (apkId.equals(BleUuids.APK_UUID.toString())) {
                                ECELLBluetoothManager.getInstance().connect(device);
                            }
                        }

                        // State 0 is excluded so the timeout is not armed again after
                        // noConnectTask has already reset the state.
                        if (!timeoutPending && getConnectState() != 0) {
                            handler.postDelayed(noConnectTask, 17000);
                            timeoutPending = true;
                        }

                    } else {
                        Log.e(LOG_TAG, "device is Connected");
                    }
                    lock.lock();
                    try {
                        Log.d("AutoConnectThread", "waiting the connect.");
                        // await releases the lock while waiting. An interrupt or other exception
                        // is logged, and the loop then re-checks running.
                        connectCondition.await();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("AutoConnectThread", "connect is fails.");
                    } finally {
                        lock.unlock();
                    }
                }
            }
        }

        public void wakeUp() {
            lock.lock();
            connectCondition.signalAll();
            lock.unlock();
        }

        /**
         * Wakes a waiting run loop and clears running, so the while condition ends the thread once
         * it checks running again.
         */
        public void stopThread() {
            lock.lock();
            connectCondition.signalAll();
            lock.unlock();
            this.running = false;
            Log.d("AutoConnectThread", "connectThread is stop");
        }

        public void setDevice(BluetoothDevice device) {
            this.device = device;
        }
    }

    /**
     * 通过回调方式传递消息
     */
    public void setCallbackMode(boolean mode, ResultCallback callback) {
        this.callbackMode = mode;
        this.dataCallback = callback;
    }

    /**
     * 获取要升级的固件版本号
     */
    public String getFirmwareVersion(int type) {
        String version = "";
        String path = ECELLLoadJNICommand.getInstance().getDFUCommand() + type;
        try {
            String json = FileUtils.readString(path);
            if (!TextUtils.isEmpty(json)) {
                JSONObject object = new JSONObject(json);
                version = object.getString(ECELLLoadJNICommand.getInstance().getDFUVersion());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * 获取要升级的固件数据
     */
    public byte[] getFirmwareData(int type) {
        byte[] data = null;
        String path = ECELLLoadJNICommand.getInstance().getDFUCommand() + type;
        try {
            String json = FileUtils.readString(path);
            if (!TextUtils.isEmpty(json)) {
                JSONObject object = new JSONObject(json);
                String encoded = object.getString(ECELLLoadJNICommand.getInstance().getDFUData());
                if (!TextUtils.isEmpty(encoded)) {
                    data = FileUtils.decodeBytes(encoded);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * 获取flash数据
     */
    public byte[] getFlashData2() {
        byte[] data = null;
        String encoded = ECELLLoadJNICommand.getInstance().getFlashData();
        try {
            data = FileUtils.decodeBytes(encoded);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * 启动ECELLDFUService进行固件升级
     *
     * @param mFilePath    固件文件的path
     * @param deviceAdress 要升级固件设备的mac地址
     */
    public void startDfu(String mFilePath, String deviceAdress) {
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAdress);

        if (device != null && !TextUtils.isEmpty(device.getName())) {
            final DfuServiceInitiator starter = new DfuServiceInitiator(deviceAdress)
                    .setDeviceName(device.getName())
                    .setKeepBond(false);
            starter.setZip(Uri.fromFile(new File(mFilePath)), mFilePath);
            starter.start(context, ECELLDFUService.class);
        } else {
            Log.d(LOG_TAG, "device is null");
        }

    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt) {
        if (bydSender == null) {
            bydSender = new BydSender(handler);
            bydSender.start();
        }
        if (receiveCommand == null) {
            receiveCommand = new ECELLReceiveCommand(handler);
            receiveCommand.start();
        }
        if (connectTimeoutTask != null) {
            handler.removeCallbacks(connectTimeoutTask);
            connectTimeoutTask = null;
        }
        String deviceName = bluetoothGatt.getDevice().getName();
        // Devices whose name contains DfuTarg, the name Nordic DFU bootloaders advertise, skip the
        // service lookup and the reply timer.
        if (deviceName == null || !deviceName.contains("DfuTarg")) {
            List<BluetoothGattService> gattServices = gatt.getServices();
            if (gattServices != null && gattServices.size() > 0) {
                for (int i = 0; i < gattServices.size(); i++) {
                    if (gattServices.get(i).getUuid() != null && gattServices.get(i).getUuid().equals(BleUuids.SERVICE_UUID)) {
                        serviceUuid = gattServices.get(i).getUuid();
                        gattService = bluetoothGatt.getService(gattServices.get(i).getUuid());
                        break;
                    }
                }
            }
            // 单片机端需要固件回复时的超时定时器
            if (timeoutTask == null) {
                timeoutTask = new ReceivePoller(bydSender,
                        receiveCommand, handler, gattService);
            }
        }

        remoteDevice = gatt.getDevice();

        if (remoteDevice != null) {
            PrefUtils.putValue(context, "USER", "MAC", remoteDevice.getAddress());
            PrefUtils.putValue(context, "USER", "MACNAME", remoteDevice.getName());
        }

        for (int i = 0; i < connectListeners.size(); i++) {
            connectListeners.get(i).onConnectDevice(remoteDevice);
        }
        setConnectState(3);
    }

    @Override
    public void onReady() {
        disconnect();
        closeGatt();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (writeQueue.peek() != null) {
                writeQueue.poll();
            }
            if (writeQueue.peek() != null) {
                writeData(writeQueue.peek());
            }
            if (callbackMode) {
                dataCallback.onResult(true);
            }
        } else {
            if (callbackMode) {
                dataCallback.onResult(false);
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        if (receiveCommand == null) {
            receiveCommand = new ECELLReceiveCommand(handler);
            receiveCommand.start();
        }
        if (receiveCommand.addDataBuffer(data, serviceUuid)) {
            if (bydSender != null) {
                if (timeoutTask != null) {
                    handler.removeCallbacks(timeoutTask);
                }
                bydSender.onResult(true);
            } else {
                Log.d(LOG_TAG, "BYDSend is null");
            }
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        mtuSize = mtu;
        Log.e(LOG_TAG, "Helper mtu =" + mtu);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
    }

    /**
     * 注册DFU(ECELLDFUService)服务的回调监听
     */
    public void registerDfuListener(IDFUProgressCallback listener) {
        if (dfuProgressListener == null) {
            dfuProgressListener = new DfuCallbackForwarder(this, listener);
        }
        DfuServiceListenerHelper.registerProgressListener(context, dfuProgressListener);
    }

    /**
     * 解除注册DFU(ECELLDFUService)服务的回调监听
     */
    public void unregisterDfuListener() {
        // Nulling the forwarder lets the next registerDfuListener wrap a new listener.
        if (dfuProgressListener != null) {
            DfuServiceListenerHelper.unregisterProgressListener(context, dfuProgressListener);
            dfuProgressListener = null;
        }
    }
}
