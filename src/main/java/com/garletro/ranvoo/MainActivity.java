/*
 * Connects a Flutter UI to a Bluetooth watch. The method channel "flutter_ece/method" starts
 * scans, connects, and sends command packets built by BluetoothSendManager, while scan results,
 * link states and parsed device replies go back as maps on the event channel "flutter_ece/event".
 * Replies arrive through iConnectListener, are parsed by BluetoothReceiveManager and reach
 * iReceiveCallback, which picks the map shape for each command code. A "jlOTA" request sets the
 * OTA flag, drops the current link, and after a delay connects the chosen device through
 * BluetoothHelper, polling its status until startOTA can run. startOTA chooses a firmware or
 * resource upgrade by file extension and device mode: firmware progress reaches Flutter as command
 * 129 events, and both paths update the OTA state LiveData.
 */
package com.garletro.ranvoo;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.lifecycle.MutableLiveData;

import com.belvinor.bluetooth.ECELLBluetoothManager;
import com.belvinor.bluetooth.bean.BluetoothLeDevice;
import com.belvinor.bluetooth.callback.IConnectListener;
import com.belvinor.bluetooth.command.BluetoothReceiveManager;
import com.belvinor.bluetooth.command.BluetoothSendManager;
import com.belvinor.bluetooth.command.IReceiveListener;
import com.garletro.ranvoo.watch.WatchManager;
import com.jieli.bluetooth_connect.bean.ble.BleScanMessage;
import com.jieli.bluetooth_connect.util.JL_Log;
import com.jieli.jl_bt_ota.interfaces.BtEventCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse;
import com.jieli.jl_bt_ota.util.FileUtil;
import com.jieli.jl_fatfs.utils.ZipUtil;
import com.jieli.jl_rcsp.interfaces.watch.OnUpdateResourceCallback;
import com.jieli.jl_rcsp.model.device.DeviceInfo;
import com.polidea.rxandroidble2.exceptions.BleException;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MainActivity extends FlutterActivity{

    /**
     * Set in onCreate to the activity most recently created; getMain returns null until then.
     */
    private static Context main;

    private final String ECE_METHOD_CHANNEL = "flutter_ece/method";
    private final String ECE_EVENT_CHANNEL = "flutter_ece/event";

    /**
     * Created during construction on the main thread, so it posts to the main looper. Scan
     * timeouts, delayed OTA connects, status polls and event delivery from other threads all run
     * through it.
     */
    private Handler mHandler = new Handler();
    /**
     * MAC addresses already reported in the current scan; the "startScan" method call clears it so
     * each scan reports every device once.
     */
    private Set<String> alreadyScanDeviceMacAddress = new HashSet<>();
    /**
     * Every device seen in any scan, keyed by MAC address. It is not cleared here, so "connect"
     * and "jlOTA" can look up by id a device found in an earlier scan.
     */
    private Map<String, BluetoothDevice> scanDeviceCaches = new HashMap<>();
    private ECELLBluetoothManager ecellBluetoothManager = ECELLBluetoothManager.getInstance();
    private BluetoothReceiveManager bluetoothReceiveManager = BluetoothReceiveManager.getInstance();
    private EventChannel.EventSink mySink;
    /**
     * Last packet built by BluetoothSendManager in sendData; it is passed straight to
     * sendCommandA2D.
     */
    private byte[] sendByte;
    private boolean isNewReconnectWay;
    /**
     * isInitOTAOK and isInitWatchOK change only through their setters, which call checkInitValue
     * so the combined readiness is republished on each change.
     */
    private boolean isInitOTAOK;
    private boolean isInitWatchOK;
    private boolean isSingleOTAWay;
    /**
     * Holds the resource package path while a firmware upgrade unpacked from it runs; when set,
     * the firmware callbacks delete their firmware file once the upgrade stops or is cancelled and
     * reset it to null.
     */
    private String mUpgradeZipPath;
    private OTAManager mOTAManager;
    private BluetoothHelper mBluetoothHelper;
    private WatchManager mWatchManager;


    /**
     * Receives isInitOTAOK && isInitWatchOK via postValue, so it can be updated from any thread.
     */
    public final MutableLiveData<Boolean> mOtaInitMLD = new MutableLiveData<>();
    /**
     * Shared OtaState that each OTA callback reads, mutates and sets back; if no value has been
     * stored, every update below returns without changing anything.
     */
    public final MutableLiveData<OtaState> mOtaStateMLD = new MutableLiveData<>();

    private final String tag = "MainActivity";
    /**
     * Upgrade file path from the latest "jlOTA" request; the connect status poll and
     * mBtEventCallback both call startOTA with it.
     */
    private String mPath;

    /**
     * Last state passed to connectState; the "connect" method call sets it back to 0 after
     * starting a connection.
     */
    private int connectState = 0;
    private int progress = 0;

    /**
     * Device of the current link: set by onConnectDevice, and during OTA replaced by the
     * address-matched device that is then reconnected.
     */
    private BluetoothDevice device;

    /**
     * While true, scan results are used to find the device again for OTA instead of going to
     * Flutter. It is set by the "jlOTA" request and cleared when the upgrade stops, is cancelled
     * or fails, or when the connection is given up.
     */
    public boolean OTA = false;


    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed globally so that RxJava errors no subscriber can receive are handled here
        // rather than by RxJava's default handling.
        RxJavaPlugins.setErrorHandler(throwable -> {
            if (throwable instanceof UndeliverableException && throwable.getCause() instanceof BleException) {
                // irrelevant error caused by flutter-reactive-ble library
                System.out.println(1320);
                System.out.println("Caught UndeliverableException from flutter_reactive_ble.");
                System.out.println(1320);
            } else {
                // Any other undeliverable error is rethrown unchecked, so it is not silently
                // swallowed.
                throw new RuntimeException("Unexpected Throwable in RxJavaPlugins error handler", throwable);
            }
        });

        main = this;
        ecellBluetoothManager.init(this);
        ecellBluetoothManager.registerListener(iConnectListener);
    }

    public static Context getMain() {
        return main;
    }


    @Override
    public void configureFlutterEngine(@NonNull final FlutterEngine flutterEngine) {

        super.configureFlutterEngine(flutterEngine);

        // Method calls arrive on the main thread. Each handled case calls result.success(null) at
        // once, so Flutter learns only that the call was accepted; real outcomes come later on the
        // event channel.
        MethodChannel methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), ECE_METHOD_CHANNEL);

        methodChannel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {

            @Override
            public void onMethodCall(@NonNull final MethodCall call, final MethodChannel.Result result) {
                // Arguments are cast to a map for every call. A call without arguments gives null,
                // which casts without error because request is only read in the cases that need
                // it.
                Map<String, Object> request = (HashMap<String, Object>) call.arguments;
                // A method name not listed here gets no call on result, so Flutter receives no
                // reply.
                switch (call.method) {
                    case "startScan":
                        // Cleared before scanning so devices found in an earlier scan are reported
                        // again.
                        alreadyScanDeviceMacAddress.clear();
                        // The timeout is unboxed from an Integer; startScan treats 0 or less as no
                        // timeout.
                        startScan((int) request.get("timeout"));
                        result.success(null);
                        break;
                    case "stopScan":
                        stopScan();
                        result.success(null);
                        break;
                    case "autoConnectDevice":
                        autoConnectDevice();
                        result.success(null);
                        break;
                    case "connect":
                        System.out.println("连接设备");
                        // Looks up the device by the MAC address Flutter received as "id" in a
                        // scan result; if it was never scanned, the code falls back to
                        // reconnecting automatically.
                        BluetoothDevice device = scanDeviceCaches.get(request.get("id"));
                        if (device != null) {
                            connect(device);
                            connectState = 0;
                        } else {
                            autoConnectDevice();
                        }
                        result.success(null);
                        break;
                    case "disConnectDevice":
                        disConnectDevice();
                        result.success(null);
                        break;
                    case "sendData":
                        sendData(request);
                        result.success(null);
                        break;

                }
            }
        });

        // The sink is kept only while Flutter listens; events sent without a listener are dropped,
        // not queued.
        EventChannel eventChannel = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), ECE_EVENT_CHANNEL);
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {

            @Override
            public void onListen(Object o, EventChannel.EventSink eventSink) {
                // Replaces any previous sink, so only the latest Flutter listener receives events.
                mySink = eventSink;
            }

            @Override
            public void onCancel(Object o) {
                mySink = null;
            }
        });
    }

    /**
     * 监听
     */

    private IConnectListener iConnectListener = new IConnectListener() {
        @Override
        public void onConnectState(int state) {
            // A link that is down takes the rest of a swim record arriving in parts with it.
            if (state == 4) {
                bluetoothReceiveManager.resetSwimTransfer();
            }
            connectState(state);
        }

        @Override
        public void onConnectDevice(BluetoothDevice device) {
            // Kept so OTA can later compare scanned addresses against this device and reconnect
            // the right one.
            MainActivity.this.device = device;
        }

        @Override
        public void onScanDevice(BluetoothLeDevice bluetoothLeDevice) {
            scanCallback(bluetoothLeDevice);
        }

        @Override
        public void onCommand_d2a(byte[] value) {
            // Parsing ends in iReceiveCallback, which turns each reply into an event for Flutter.
            bluetoothReceiveManager.d2a_command_Parse(MainActivity.this, value, iReceiveCallback);
        }
    };



    // Forwards parsed device responses to Flutter; the command code is the unsigned value of the type byte
    private IReceiveListener iReceiveCallback = ((type, response, data) -> {
        System.out.println("type:" + type);
        System.out.println("response:" + response);
        // Cases group commands by how much of data goes to Flutter: none, a copied list, the raw
        // array, its first element, or a byte array. Unlisted codes are ignored.
        switch (type) {
            case 1:
            case 17:
            case 32:
            case 34:
            case 35:
            case 40:
            case 42:
            case 44:
            case 48:
            case 72:
            case 80:
            case 81:
            case 96:
            case -31:
                // Masking makes the code unsigned: -31 becomes 225, while positive codes such as
                // 96 stay unchanged.
                onlyOneData(response, type & 0xFF);
                return;
            case 37:
                // With no return, control falls into case 39. A 37 reply therefore sends two
                // events, first with command 37 and then with 39, or two failure events when
                // response is false.
                onlyOneData(response, 37);
                // also reported as command 39
            case 39:
                onlyOneData(response, 39);
                return;
            case 19:
            case 47:
            case -94:
            case -93:
            case -92:
            case -91:
            case -83:
            case -74:
            case -77:
            case -76:
                if (!response) {
                    falseData();
                    return;
                }
                // Copies each element of data into a new ArrayList, which is sent in place of the
                // array.
                ArrayList<Object> list = new ArrayList<>();
                for (Object value : data) {
                    list.add(value);
                    System.out.println(value);
                }
                HashMap<String, Object> listMap = new HashMap<>(4);
                listMap.put("eventName", "receiveData");
                listMap.put("response", true);
                listMap.put("command", type & 0xFF);
                listMap.put("data", list);
                sendSuccessMsgToEventChannel(listMap);
                return;
            case 65:
            case 70:
            case -79:
            case -78:
                if (!response) {
                    falseData();
                    return;
                }
                HashMap<String, Object> arrayMap = new HashMap<>(4);
                arrayMap.put("eventName", "receiveData");
                arrayMap.put("response", true);
                arrayMap.put("command", type & 0xFF);
                // Here data goes out as received, without copying.
                arrayMap.put("data", data);
                sendSuccessMsgToEventChannel(arrayMap);
                return;
            case 71:
            case -89:
                if (!response) {
                    falseData();
                    return;
                }
                HashMap<String, Object> firstMap = new HashMap<>(4);
                firstMap.put("eventName", "receiveData");
                firstMap.put("response", true);
                firstMap.put("command", type & 0xFF);
                // Only the first element is sent; data must hold at least one, or reading data[0]
                // throws.
                firstMap.put("data", data[0]);
                sendSuccessMsgToEventChannel(firstMap);
                return;
            case 67:
            case 69:
                // both are reported as command 67
                if (!response) {
                    falseData();
                    return;
                }
                HashMap<String, Object> map67 = new HashMap<>(4);
                map67.put("eventName", "receiveData");
                map67.put("response", true);
                map67.put("command", 67);
                map67.put("data", data[0]);
                sendSuccessMsgToEventChannel(map67);
                return;
            case 33:
                // The first element is cast to byte[]; any other element type throws
                // ClassCastException.
                receiveData(response, 33, (byte[]) data[0]);
                return;
            default:
                return;
        }
    });


    /**
     * Failure events carry only eventName and response false, with no command key, so every
     * rejected reply looks the same on the Flutter side.
     */
    private void falseData() {
        HashMap<String, Object> map = new HashMap<>(2);
        map.put("eventName", "receiveData");
        map.put("response", false);
        sendSuccessMsgToEventChannel(map);
    }

    /**
     * Used for replies that carry no payload: a false response becomes a failure event, a true one
     * becomes an event with just the command code.
     */
    private void onlyOneData(boolean response, int command) {
        if (!response) {
            falseData();
            return;
        }
        HashMap<String, Object> map2 = new HashMap<>(3);
        map2.put("eventName", "receiveData");
        map2.put("response", response);
        map2.put("command", command);
        sendSuccessMsgToEventChannel(map2);
    }

    /**
     * Like onlyOneData, but it also sends the byte array as data; only command 33 uses it.
     */
    private void receiveData(boolean response, int command, byte[] data) {
        if (!response) {
            falseData();
            return;
        }
        HashMap<String, Object> map2 = new HashMap<>(4);
        map2.put("eventName", "receiveData");
        map2.put("response", response);
        map2.put("command", command);
        map2.put("data", data);
        sendSuccessMsgToEventChannel(map2);
    }

    
    /**
     * 根据蓝牙适配器检查手机蓝牙是否开启
     * @return Boolean
     */
    private boolean isOpenBluetooth(){
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        // A phone without a Bluetooth adapter counts as off, so scanCallback then ignores every
        // result.
        if (adapter == null) return false;
        return adapter.isEnabled();
    }

    void scanCallback(BluetoothLeDevice bluetoothLeDevice) {

        // 判断是否打开蓝牙
        if(isOpenBluetooth()){
            BluetoothDevice device = bluetoothLeDevice.getDevice();

            // Results without an address are skipped, because the address is the key for
            // deduplication, caching and the "id" sent to Flutter.
            if(device.getAddress() == null) return;
            //查看权限
            ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);

            // Set.add returns false for an address already seen in this scan, so each device is
            // handled once per scan.
            if (alreadyScanDeviceMacAddress.add(device.getAddress())) {
                scanDeviceCaches.put(device.getAddress(), device);

                Map<String, Object> serializableHashMap = new HashMap<>(5);
                serializableHashMap.put("eventName", "ECEScanResult");
                serializableHashMap.put("id", device.getAddress());
                serializableHashMap.put("name", device.getName());
                serializableHashMap.put("macAddress", device.getAddress());
                serializableHashMap.put("rssi", bluetoothLeDevice.getRssi());
                serializableHashMap.put("scanRecord", bluetoothLeDevice.getScanRecord());

                // In OTA mode the result is not sent to Flutter; it is only used to find a device
                // whose address sums one higher than the stored one.
                if (OTA){
                    if (this.device == null) return;
                    // Each colon-separated octet is read as hex and summed for both addresses. For
                    // example, a stored ...:EE:0F and a scanned ...:EE:10 with equal leading
                    // octets differ by 0x10 - 0x0F = 1.
                    String[] deviceAddress = device.getAddress().split(":");
                    String[] oldDevice = this.device.getAddress().split(":");
                    int address = 0,originalAdd = 0;
                    for (int i = 0;i <deviceAddress.length;i++){
                        int temp = Integer.parseInt(deviceAddress[i],16);
                        int temp2 = Integer.parseInt(oldDevice[i],16);
                        originalAdd += temp2;
                        address += temp;
                    }
                    // The test compares only the totals, so it holds for any scanned address whose
                    // octets sum to one more than the stored address's. The match then becomes the
                    // current device and a BluetoothHelper connection starts.
                    if (address - originalAdd == 1 ){
                        this.device = device;
                        System.out.println("deviceMac::" + device.getAddress());
                        mBluetoothHelper.connectDevice(device);
                    }

                }else {
                    sendSuccessMsgToEventChannel(serializableHashMap);
                }
            }
        }
    }

    /**
     * Records the state before emitting, so connectState holds the latest value even when no
     * Flutter listener is attached.
     */
    private void connectState(int i) {
        Map<String, Object> serializableHashMap = new HashMap<>(2);
        serializableHashMap.put("eventName", "connectState");
        serializableHashMap.put("state", i);
        connectState = i;
        sendSuccessMsgToEventChannel(serializableHashMap);
    }



    /**
     * Returns the same Runnable that startScan and stopScan remove, so removeCallbacks matches the
     * posted instance.
     */
    private Runnable getScanTimeoutCallback() {
        return scanTimeoutCallback;
    }

    /**
     * Runs when the scan timeout expires: it stops the scan and tells Flutter with a "scanTimeout"
     * event.
     */
    private Runnable scanTimeoutCallback = () -> {
        ecellBluetoothManager.scanDevice(false);
        Map<String, Object> serializableHashMap = new HashMap<>(1);
        serializableHashMap.put("eventName", "scanTimeout");
        sendSuccessMsgToEventChannel(serializableHashMap);
    };

    /**
     * Holds the most recently built connect runnable; it is overwritten on each delayConnect call.
     */
    private Runnable delayConnectCallback;

    private Runnable delayConnect(BluetoothDevice device) {
        // A new runnable is built on every call, so each request connects the device it names.
        delayConnectCallback = () -> {
            // A null device means the "jlOTA" id was not in scanDeviceCaches. The request then
            // fails at once, reported as a command 153 event with response false, and OTA mode
            // ends.
            if (device == null){
                JLLogToast("device为空，直接报错。",false);
                OTA = false;
                return;
            }
            JLLogToast("杰理SDK开始连接",true);
            // Starts the connection and then the status poll, which retries and finally calls
            // startOTA.
            mBluetoothHelper.connectDevice(device);
            JLConnectionStatus(device);
        };
        return delayConnectCallback;

    }

    /**
     * Counts status checks in the current poll chain; it is shared across chains and reset to 0 on
     * success or after giving up.
     */
    private int delayConnectTimer = 0;
    private void JLConnectionStatus(BluetoothDevice device){
        // 延时判断是否连接成功
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After five failed checks the sixth one gives up. Counting from the first
                // connect, that is the initial connect plus five retries, with checks at about 6,
                // 15, 24, 33 and 42 seconds and the give-up check at 51 seconds.
                if(delayConnectTimer >= 5){
                    delayConnectTimer = 0;
                    OTA = false;
                    JLLogToast("杰理SDK连接多次失败，放弃",true);
                    return;
                }

                delayConnectTimer ++;
                int connectionStatus = mBluetoothHelper.getConnectionStatus(device);
                
                // Statuses 0 and 1 fall through to the same retry, and 2 starts the upgrade. Any
                // other value posts nothing more, so the poll chain stops without resetting the
                // counter.
                switch(connectionStatus){
                    //连接中
                    case 1:
                    // 连接断开
                    case 0:   
                        JLLogToast("杰理SDK连接失败，重试,次数为" + delayConnectTimer,true);
                        // 重试连接
                        mHandler.postDelayed(new Runnable(){
                            @Override
                            public void run() {
                                mBluetoothHelper.connectDevice(device);
                                JLConnectionStatus(device);
                            }
                        },3000);
                        break;

                    case 2:  
                        JLLogToast("杰理SDK连接成功，开始OTA验证",true);  
                        // The counter is reset so a later OTA request starts with a full set of
                        // retries.
                        delayConnectTimer = 0;
                        startOTA(mPath);
                        break;
                }
            }
        },6000);  
    }
   
    /**
     * Progress text goes to Flutter as a command 153 receiveData event, with the text in data and
     * response as given.
     */
    private void JLLogToast(String data,boolean response){
        HashMap<String, Object> tempMap = new HashMap<>(4);
        tempMap.put("eventName", "receiveData");
        tempMap.put("response", response);
        tempMap.put("command", 153);
        tempMap.put("data", data);
        sendSuccessMsgToEventChannel(tempMap);
    }

    /**
     * Only reached from mBtEventCallback, which is registered on mOTAManager, so the manager
     * exists by then.
     */
    public boolean isDevOta() {
        return  mOTAManager.isOTA();
    }


    /**
     * Reacts to connection changes reported by the OTA manager. Both branches call startOTA with
     * mPath, but a status other than 1 while an upgrade is running does nothing.
     */
    private final BtEventCallback mBtEventCallback = new BtEventCallback() {
        @Override
        public void onConnection(BluetoothDevice device, int status) {
            JL_Log.e(tag, "-onConnection- " + device + "\tstatus = " + status);
            // Status 1 sets the OTA readiness flag before the upgrade is started.
            if (status == 1) {
                setInitOTAOK(true);
                startOTA(mPath);
            } else if (!isDevOta()) {
                setInitWatchOK(false);
                setInitOTAOK(false);
                startOTA(mPath);
            }
        }
    };

    /**
     * Matches discovered devices against the current one by their last octet. The first 15
     * characters keep the five leading octets with their colons; the last octet, parsed as hex and
     * lowered by one, is appended as an int by string concatenation before the comparison.
     */
    private BluetoothEventListener mEventListener = new BluetoothEventListener() {
        @Override
        public void onBtDiscovery(BluetoothDevice device, BleScanMessage message) {
            String[] split = device.getAddress().split(":");
            int i = Integer.parseInt(split[split.length - 1], 16) - 1;
            String oldAddress = device.getAddress().substring(0, 15) + i;
            System.out.println("Add::" + oldAddress);
            if (oldAddress.equals(MainActivity.this.device.getAddress())){
                MainActivity.this.device = device;
                System.out.println("deviceMac::" + device.getAddress());
                mBluetoothHelper.connectDevice(device);
            }
        }
    };

    /**
     * The setter skips unchanged values, so checkInitValue and its LiveData post run only on a
     * real change.
     */
    private void setInitOTAOK(boolean init) {
        if (isInitOTAOK != init) {
            isInitOTAOK = init;
            checkInitValue();
        }
    }

    private void setInitWatchOK(boolean init) {
        if (this.isInitWatchOK != init) {
            this.isInitWatchOK = init;
            checkInitValue();
        }
    }

    /**
     * The combined flag is posted on every change. When both flags are true, an existing OtaState
     * not already in state 1 is set to 1.
     */
    private void checkInitValue() {
        boolean isInitOTAOK_WatchOK = isInitOTAOK && isInitWatchOK;
        mOtaInitMLD.postValue(isInitOTAOK_WatchOK);
        if (isInitOTAOK_WatchOK) {
            System.out.println("准备完毕，可以升级");
            // setValue must run on the main thread, unlike the postValue just above.
            OtaState state = mOtaStateMLD.getValue();
            if (state == null) return;
            if (state.getState() != 1) {
                state.setState(1);
                mOtaStateMLD.setValue(state);
            }
        }
    }

    public void startOTA(String path) {
        System.out.println("filePath::" + path);
        boolean isOtaDev;
        DeviceInfo deviceInfo = mWatchManager.getDeviceInfo();
        System.out.println("deviceInfo == null" + (deviceInfo == null));
        // Without device info from the watch manager nothing can be upgraded, so the request fails
        // with error 4114 and a command 153 event with response false.
        if (deviceInfo == null) {
            postOtaFailed(new BaseError(4114, "Device not Connected."));
            JLLogToast("杰理SDK：Device not Connected.",false);
            return;
        }
        // Only .ufw and .buf count as firmware files; the check is case-sensitive, so a name
        // ending in .UFW is not treated as firmware.
        if (path.endsWith(".ufw") || path.endsWith(".buf")) {
            isOtaDev = true;
        } else {
            isOtaDev = false;
        }

        System.out.println("isOtaDev::" + isOtaDev);
        System.out.println("deviceInfo.isMandatoryUpgrade()" + deviceInfo.isMandatoryUpgrade());

        // The branch runs when isMandatoryUpgrade() is true. The extension decides the path: .ufw
        // or .buf go to firmware, .zip is unpacked to find a firmware file, and anything else
        // fails.
        if (deviceInfo.isMandatoryUpgrade()) {
            System.out.println("设备处于强制升级模式");
            if (isOtaDev) { // 设备升级
                otaFirmware(path);
            } else { // 资源升级
                if (path.endsWith(".zip")) {
                    // The package is unpacked into its own folder: for /data/pkg/up.zip, subPath
                    // is /data/pkg.
                    String subPath = path.substring(0, path.lastIndexOf("/"));
                    try {
                        ZipUtil.unZipFolder(path, subPath);
                        String upgradeFileName = AppUtil.obtainUpdateFilePath(subPath, ".ufw");
                        JL_Log.i(tag, "unZipFolder : " + upgradeFileName);
                        // A res.ori file in that folder is deleted before the firmware upgrade
                        // starts.
                        File resOriginFile = new File(subPath + "/res.ori");
                        if (resOriginFile.exists()) {
                            FileUtil.deleteFile(resOriginFile);
                        }
                        // Only a found firmware file returns early. A missing file, or an
                        // exception during unpacking, falls through to the "Not found ota file."
                        // failure.
                        if (null != upgradeFileName) {
                            otaFirmware(upgradeFileName);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                postOtaFailed(new BaseError(20485, "Not found ota file."));
            }
            return;
        }

        // Expand mode 1 accepts only a .zip resource package; firmware files are refused in that
        // mode.
        if (deviceInfo.getExpandMode() == 1) { // 当前设备处于资源升级模式
            if (path.endsWith(".zip")) {
                otaResource(path);
            } else {
                postOtaFailed(new BaseError(20485, "Not found resource file."));
            }
        } else { // 其他模式
            // In other modes, firmware files go to otaFirmware and .zip packages to otaResource;
            // anything else fails with error 4097.
            if (isOtaDev) {// 设备升级
                otaFirmware(path);
            } else {
                if (path.endsWith(".zip")) {
                    otaResource(path);
                } else {
                    postOtaFailed(new BaseError(4097, "Ota File is error."));
                }
            }
        }

    }

    public void otaFirmware(String path) {
        JL_Log.i(tag, "-otaFirmware- filePath = " + path);
        mOTAManager.getBluetoothOption().setFirmwareFilePath(path);
        mOTAManager.startOTA(new IUpgradeCallback() {
            @Override
            public void onStartOTA() {
                JL_Log.i(tag, "-otaFirmware- onStart >>>>>> ");
                // isSingleOTAWay is true when the target does not support double backup; it is
                // only logged, in onStopOTA.
                TargetInfoResponse response = mOTAManager.getDeviceInfo();
                isSingleOTAWay = !response.isSupportDoubleBackup();
                OtaState state = mOtaStateMLD.getValue();
                if (state == null) return;
                state.setState(3)
                        .setOtaType(1);
                mOtaStateMLD.setValue(state);
            }

            @Override
            public void onNeedReconnect(String s, boolean isNewReconnectWay) {
                JL_Log.i(tag, "-otaFirmware- onNeedReconnect >>>>>> address = " + s + ", isNewWay = " + isNewReconnectWay);
                // Restarting the scan while OTA is true sends results to the address matching in
                // scanCallback, which reconnects the device.
                ecellBluetoothManager.scanDevice(true);
            }

            @Override
            public void onProgress(int type, float progress) {
                JL_Log.i(tag, "-otaFirmware- onProgress >>>>>> type = " + type + ", progress = " + progress);

                Map<String, Object> serializableHashMap = new HashMap<>(4);
                serializableHashMap.put("eventName", "receiveData");
                // Progress is cast from float to int, which truncates: 57.9 is sent as 57.
                serializableHashMap.put("progress", (int)progress);
                serializableHashMap.put("command", 129);
                // Type 0 is sent as data 11 and any other type as 8. onStopOTA sends 0 and onError
                // sends 1 under the same command 129.
                serializableHashMap.put("data", type == 0 ? 11 : 8);
                sendSuccessMsgToEventChannel(serializableHashMap);


                // The LiveData state is updated only once progress is above zero; type 0 maps to
                // OTA type 1, others to 2.
                if (progress > 0f) {
                    OtaState state = mOtaStateMLD.getValue();
                    if (state == null) return;
                    state.setState(4)
                            .setOtaType(type == 0 ? 1 : 2)
                            .setOtaProgress(progress);
                    mOtaStateMLD.setValue(state);
                }
            }

            @Override
            public void onStopOTA() {

                Map<String, Object> serializableHashMap = new HashMap<>(4);
                serializableHashMap.put("eventName", "receiveData");
                serializableHashMap.put("progress", 100);
                serializableHashMap.put("command", 129);
                serializableHashMap.put("data", 0);
                sendSuccessMsgToEventChannel(serializableHashMap);

                // The upgrade is over, so OTA mode and scanning end and scan results go to Flutter
                // again.
                OTA = false;
                ecellBluetoothManager.scanDevice(false);
                JL_Log.e(tag, "-otaFirmware- :: onStopOTA, " + isSingleOTAWay);
                if (isNewReconnectWay) {
                    isNewReconnectWay = false;
                }
                OtaState state = mOtaStateMLD.getValue();
                if (state == null) return;
                state.setState(5)
                        .setStopResult(1)
                        .setOtaProgress(0);
                mOtaStateMLD.setValue(state);
                // mUpgradeZipPath is set only when this firmware came from a resource package, so
                // only such an unpacked firmware file is deleted.
                if (mUpgradeZipPath != null) {
                    FileUtil.deleteFile(new File(path));
                    mUpgradeZipPath = null;
                }

            }

            @Override
            public void onCancelOTA() {
                // Cancelling also leaves OTA mode; the state records stop result 3 instead of 1.
                OTA = false;
                OtaState state = mOtaStateMLD.getValue();
                if (state == null) return;
                state.setState(5)
                        .setStopResult(3)
                        .setOtaProgress(0);
                mOtaStateMLD.setValue(state);
                if (mUpgradeZipPath != null) {
                    FileUtil.deleteFile(new File(path));
                    mUpgradeZipPath = null;
                }

            }

            @Override
            public void onError(BaseError baseError) {
                // Flutter gets a command 129 event with progress 0 and data 1, then the state gets
                // stop result 2 with OTA type 2.
                Map<String, Object> serializableHashMap = new HashMap<>(4);
                serializableHashMap.put("eventName", "receiveData");
                serializableHashMap.put("progress", 0);
                serializableHashMap.put("command", 129);
                serializableHashMap.put("data", 1);
                sendSuccessMsgToEventChannel(serializableHashMap);
                JL_Log.e(tag, "-otaFirmware- :: onError, baseError = " + baseError);
                postOtaFailed(2, baseError);
                mUpgradeZipPath = null;

            }
        });
    }

    /**
     * Failures raised before any upgrade starts are reported with OTA type 1.
     */
    private void postOtaFailed(BaseError baseError) {
        postOtaFailed(1, baseError);
    }

    private void postOtaFailed(int type, BaseError baseError) {
        // Every failure clears OTA, so scan results go to Flutter again.
        OTA = false;
        // The state is set to 5 with stop result 2, progress 0, and the given type and error; with
        // no stored OtaState, only OTA is cleared.
        OtaState state = mOtaStateMLD.getValue();
        if (state == null) return;
        state.setState(5)
                .setOtaType(type)
                .setStopResult(2)
                .setOtaProgress(0)
                .setError(baseError);
        mOtaStateMLD.setValue(state);
    }

    /**
     * Sends a resource package to the watch manager. The callbacks track each file as OTA type 3
     * and may hand over to a firmware upgrade at the end.
     */
    public void otaResource(String filePath) {
        mWatchManager.updateWatchResource(filePath, new OnUpdateResourceCallback() {
            @Override
            public void onStart(String xPath, int fileCount) {
                JL_Log.i(tag, "-otaResource- onStart >>>>>> filePath = " + xPath + ", total = " + fileCount);
                OtaState state = mOtaStateMLD.getValue();
                if (state == null) return;
                state.setState(3)
                        .setOtaType(3)
                        .setOtaTotal(fileCount);
                mOtaStateMLD.setValue(state);
            }

            @Override
            public void onProgress(int index, String xPath, float progress) {
                if (progress > 0f) {
                    OtaState state = mOtaStateMLD.getValue();
                    if (state == null) return;
                    state.setState(4)
                            .setOtaType(3)
                            .setOtaIndex(index + 1)
                            .setOtaFileInfo(AppUtil.getFileNameByPath(xPath))
                            .setOtaProgress(progress);
                    mOtaStateMLD.setValue(state);
                }
            }

            @Override
            public void onStop(String xFilePath) {
                // A null path means the resources are done with no firmware to follow, so the
                // upgrade ends here with stop result 1.
                if (null == xFilePath) {
                    OTA = false;
                    OtaState state = mOtaStateMLD.getValue();
                    if (state == null) return;
                    state.setState(5)
                            .setOtaType(3)
                            .setStopResult(1);
                    mOtaStateMLD.setValue(state);
                } else {
                    // Otherwise the callback names a firmware file. The package path is saved so
                    // that otaFirmware deletes that firmware file when it stops or is cancelled.
                    mUpgradeZipPath = filePath;
                    otaFirmware(xFilePath);
                }

            }

            @Override
            public void onError(int errorCode, String message) {
                postOtaFailed(3, new BaseError(errorCode, message));
            }
        });
    }



    /**
     * =================================================
     * 下面是手表连接相关函数
     * 扫描
     * 连接
     * 发送数据
     *==================================================
     */
    private void startScan(int timeout) {
        ecellBluetoothManager.scanDevice(true);
        // An earlier scan's pending timeout would end this one early.
        mHandler.removeCallbacks(scanTimeoutCallback);
        // With a timeout of 0 or less, the scan runs until stopScan is called.
        if (timeout > 0) {
            mHandler.postDelayed(getScanTimeoutCallback(), timeout);
        }
    }


    /**
     * Removing the pending timeout first keeps a stale "scanTimeout" event from reaching Flutter
     * after a manual stop.
     */
    private void stopScan() {
        mHandler.removeCallbacks(scanTimeoutCallback);
        ecellBluetoothManager.scanDevice(false);

    }

    // 根据设备进行连接
    private void connect(BluetoothDevice device) {
        ecellBluetoothManager.connect(device);
    }

    // 手动断开连接
    private void disConnectDevice() {
        ecellBluetoothManager.disConnectDevice();
    }

    // 自动连接
    private void autoConnectDevice() {
        ecellBluetoothManager.autoConnectDevice();
    }

    //向手表发送数据的通道
    private void sendData(Map request) {
        String method = (String) request.get("method");
        System.out.println(request.get("method"));

        // Each case builds a packet and sends it with sendCommandA2D. The exceptions are
        // changeMtu, which calls the manager directly, and jlOTA, which starts the upgrade flow.
        switch (method) {
            case "setPersonalInfo":
                //向手表发送用户信息
                sendByte = BluetoothSendManager.setPersonalInfo(this, (HashMap<String, Object>) request.get("params"));
                ecellBluetoothManager.sendCommandA2D(sendByte);
                break;
            case "getDeviceHealthData":
                // Params arrive as a list holding an int and then a String.
                ArrayList<Object> getDeviceHealthDataParams = (ArrayList<Object>) request.get("params");
                sendByte =
                        BluetoothSendManager.getDeviceHealthData((int) getDeviceHealthDataParams.get(0), (String) getDeviceHealthDataParams.get(1));
                ecellBluetoothManager.sendCommandA2D(sendByte);
                break;
            case "BLE_COMMAND_a2d_setsleeptime_pack":
                ArrayList<Integer> peopleInformationParams = (ArrayList<Integer>) request.get("params");
                sendByte = BluetoothSendManager.BLE_COMMAND_a2d_setsleeptime_pack(peopleInformationParams.get(0), peopleInformationParams.get(1),
                        peopleInformationParams.get(2), peopleInformationParams.get(3), peopleInformationParams.get(4),
                        peopleInformationParams.get(5));
                ecellBluetoothManager.sendCommandA2D(sendByte);
                break;
            case "getDeviceRealData":
                // Flutter integers arrive as Integer when they fit in 32 bits; a larger value
                // arrives as Long, and this cast then throws ClassCastException.
                sendByte = BluetoothSendManager.getDeviceRealData((int) request.get("params"));
                ecellBluetoothManager.sendCommandA2D(sendByte);
                break;
            case "setTakePhotoState":
                sendByte = BluetoothSendManager.setTakePhotoState((int) request.get("params"));
                ecellBluetoothManager.sendCommandA2D(sendByte);
                break;
            case "setStepGoal":
                sendByte = BluetoothSendManager.setStepGoal((int) request.get("params"));
                ecellBluetoothManager.sendCommandA2D(sendByte);
                break;
            case "setAlarmClock":
                sendByte = BluetoothSendManager.setAlarmClock((ArrayList<HashMap<String, Object>>) request.get("params"));
                ecellBluetoothManager.sendCommandA2D(sendByte);
                break;
            case "setDeviceDrinkWaterReminder":
                sendByte = BluetoothSendManager.setDeviceDrinkWaterReminder((HashMap<String, Object>) request.get("params"));
                ecellBluetoothManager.sendCommandA2D(sendByte);
                break;
            case "BLE_COMMAND_a2d_getOxygen_pack":
                sendByte = BluetoothSendManager.BLE_COMMAND_a2d_getOxygen_pack((int) request.get("params"));
                ecellBluetoothManager.sendCommandA2D(sendByte);
                break;
            case "BLE_COMMAND_a2d_sendMotionSetting_pack":
                ArrayList<Integer> motionSettingParams = (ArrayList<Integer>) request.get("params");
                sendByte = BluetoothSendManager.BLE_COMMAND_a2d_synMotionSetting_pack(motionSettingParams.get(0), motionSettingParams.get(1), motionSettingParams.get(2), motionSettingParams.get(3));
                ecellBluetoothManager.sendCommandA2D(sendByte);
                break;
            case "jlOTA":
                // OTA is set before the disconnect. Until the upgrade ends, scan results go to the
                // reconnect matching in scanCallback instead of Flutter.
                OTA = true;
                HashMap<String, Object> hashMapParams = (HashMap<String, Object>) request.get("params");
                ecellBluetoothManager.disConnectDevice();
                mPath = (String) hashMapParams.get("path");
                // The OTA manager is built once, with the path of the first jlOTA request. Later
                // requests only update mPath, which startOTA reads.
                if (mOTAManager == null) {

                    mOTAManager = new OTAManager(this, mPath);
                    mOTAManager.registerBluetoothCallback(mBtEventCallback);
                }
                if (mWatchManager == null) {
                    mWatchManager = WatchManager.getInstance();
                }
                // Each listener is registered only when its manager is first obtained, so repeated
                // upgrades in this activity do not register it twice.
                if (mBluetoothHelper == null){
                    mBluetoothHelper = BluetoothHelper.getInstance();
                    mBluetoothHelper.registerEventListener(mEventListener);
                }
                JLLogToast("杰理SDK延时3秒后连接",true);
                // 延时3秒后连接
                mHandler.postDelayed(delayConnect(scanDeviceCaches.get(hashMapParams.get("id"))), 3 * 1000);
                break;
            case "setFindDevice":
                sendByte = BluetoothSendManager.setFindDevice();
                ecellBluetoothManager.sendCommandA2D(sendByte);
                break;
            case "setFirmwareUpdateStart":
                sendByte = BluetoothSendManager.setFirmwareUpdateStart();
                ecellBluetoothManager.sendCommandA2D(sendByte);
                break;
            case "setDeviceGesture":
                ArrayList<Object> setDeviceGestureParams = (ArrayList<Object>) request.get("params");
                sendByte = BluetoothSendManager.setDeviceGesture((int) setDeviceGestureParams.get(0), (boolean) setDeviceGestureParams.get(1), (boolean) setDeviceGestureParams.get(2));
                ecellBluetoothManager.sendCommandA2D(sendByte);
                break;
            case "setCustomizeCommandData":
                ArrayList<Object> setCustomizeCommandDataParams = (ArrayList<Object>) request.get("params");
                sendByte = BluetoothSendManager.setCustomizeCommandData((int) setCustomizeCommandDataParams.get(0), (int) setCustomizeCommandDataParams.get(1), (byte[]) setCustomizeCommandDataParams.get(2));
                ecellBluetoothManager.sendCommandA2D(sendByte);
                break;
            case "BLE_COMMAND_a2d_setUnBindDevice_pack":
                sendByte = BluetoothSendManager.BLE_COMMAND_a2d_setUnBindDevice_pack();
                ecellBluetoothManager.sendCommandA2D(sendByte);
                break;
            case "getFirmwareVersion":
                sendByte = BluetoothSendManager.getFirmwareVersion();
                ecellBluetoothManager.sendCommandA2D(sendByte);
                break;
            case "setFactoryReset":
                sendByte = BluetoothSendManager.setFactoryReset();
                ecellBluetoothManager.sendCommandA2D(sendByte);
                break;
            case "BLE_COMMAND_a2d_transferData_pack":
                // The raw bytes come from a Flutter Uint8List, which arrives as byte[].
                byte[] value = (byte[]) request.get("params");
                ecellBluetoothManager.sendCommandA2D(BluetoothSendManager.BLE_COMMAND_a2d_transferData_pack(value));
                break;
            case "setPhoneSystem":
                HashMap<String, Object> setPhoneSystemParams = (HashMap<String, Object>) request.get("params");
                sendByte = BluetoothSendManager.setSystemUserCommandLanguageCode((int) setPhoneSystemParams.get("language"), (boolean) setPhoneSystemParams.get("hour"));
                ecellBluetoothManager.sendCommandA2D(sendByte);
                break;
            case "setBindDevice":
                sendByte = BluetoothSendManager.setBindDevice();
                ecellBluetoothManager.sendCommandA2D(sendByte);
                break;
            case "setSystemData":
                sendByte = BluetoothSendManager.setSystemData(this);
                ecellBluetoothManager.sendCommandA2D(sendByte);
                break;
            case "setAQIpack":
                HashMap<String, Object> setAQIParams = (HashMap<String, Object>) request.get("params");
                // Only the first byte of the humidity and windDirection arrays is sent; an empty
                // array throws ArrayIndexOutOfBoundsException.
                byte[] humidity = (byte[]) setAQIParams.get("humidity");
                byte[] windDirection = (byte[]) setAQIParams.get("windDirection");
                sendByte = BluetoothSendManager.BLE_COMMAND_a2d_AQI_pack((int) setAQIParams.get("aqi"), humidity[0], windDirection[0], (int) setAQIParams.get("windSpeed"));
                ecellBluetoothManager.sendCommandA2D(sendByte);
                break;
            case "setDeviceTime":
                sendByte = BluetoothSendManager.setDeviceTime();
                ecellBluetoothManager.sendCommandA2D(sendByte);
                break;
            case "setDeviceUnit":
                ArrayList<Object> setDeviceUnitParams = (ArrayList<Object>)request.get("params");
                sendByte = BluetoothSendManager.setDeviceUnit((int)setDeviceUnitParams.get(0),(int)setDeviceUnitParams.get(1));
                ecellBluetoothManager.sendCommandA2D(sendByte);
                break;
            case "setDeviceSendentaryReminder":
                sendByte = BluetoothSendManager.setDeviceSendentaryReminder((HashMap<String, Object>)request.get("params"));
                ecellBluetoothManager.sendCommandA2D(sendByte);
                break;
            case "changeMtu":
                // Changes the MTU instead of sending a packet, so sendByte keeps its previous
                // value.
                int changeMtuParams = (int)request.get("params");
                ecellBluetoothManager.changeMtu(changeMtuParams);
                break;
            case "getDeviceConfiguration":
                sendByte = BluetoothSendManager.getDeviceConfiguration();
                ecellBluetoothManager.sendCommandA2D(sendByte);
                break;
            case "setDeviceWeatherData":
                sendByte = BluetoothSendManager.setDeviceWeatherData((HashMap<String, Object>)request.get("params"));
                ecellBluetoothManager.sendCommandA2D(sendByte);
                break;
            case "setDeviceAutoHeartMonitor":
                sendByte = BluetoothSendManager.setDeviceAutoHeartMonitor((HashMap<String, Object>)request.get("params"));
                ecellBluetoothManager.sendCommandA2D(sendByte);
                break;
            case "setDeviceDisturb":
                sendByte = BluetoothSendManager.setDeviceDisturb((HashMap<String, Object>)request.get("params"));
                ecellBluetoothManager.sendCommandA2D(sendByte);
                break;
            case "setDeviceMeteorological":
                ArrayList<Object> setDeviceMeteorologicalParams = (ArrayList<Object>)request.get("params");
                sendByte = BluetoothSendManager.setDeviceMeteorological((int)setDeviceMeteorologicalParams.get(0),(int)setDeviceMeteorologicalParams.get(1),(int)setDeviceMeteorologicalParams.get(2));
                ecellBluetoothManager.sendCommandA2D(sendByte);
                break;
            case "setDeviceAlertMode":
                sendByte = BluetoothSendManager.setDeviceAlertMode((int)request.get("params"));
                ecellBluetoothManager.sendCommandA2D(sendByte);
                break;
            default:
                // The exception leaves onMethodCall before result.success, so an unknown method
                // reaches Flutter as an error instead of a reply.
                throw new IllegalStateException("Unexpected value: " + method);
        }
    }


    /**
     * All events to Flutter pass through here; with no listener attached they are dropped.
     */
    private void sendSuccessMsgToEventChannel(Object msg) {
        if (mySink != null) {
            // The event sink must be called on the main thread, so calls made on Bluetooth threads
            // are posted there.
            runOnMainThread(() -> mySink.success(msg));
        }
    }


    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private void runOnMainThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            if (mHandler != null) {
                mHandler.post(runnable);
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Closing the link here ends the watch connection together with the activity; the listener
        // registered in onCreate is removed afterwards.
        disConnectDevice();
        super.onDestroy();
        ecellBluetoothManager.unregisterListener(iConnectListener);
    }
}
