// Stand-in for a watch's end of one GATT connection, on Robolectric's Bluetooth shadows; part of
// the stand-in watch, not the watch's firmware.
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * One app GATT client connected to a watch. The shadow GATT calls back synchronously; this link
 * sits between it and the app's callback, lets the watch see every write, and hands each
 * callback to the app later on the main looper, as a real stack does from its own thread.
 */
public final class Link {
    private static final long AIR_DELAY_MS = 5;

    public final Watch watch;
    public final BluetoothGatt gatt;
    private final BluetoothGattCallback app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<UUID> notifying = new HashSet<>();
    private volatile boolean up;
    private int mtu = 20;

    Link(Watch watch, BluetoothGatt gatt) {
        this.watch = watch;
        this.gatt = gatt;
        this.app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new Tap());
    }

    public int mtu() {
        return mtu;
    }

    public boolean isUp() {
        return up;
    }

    void addService(BluetoothGattService service) {
        shadowOf(gatt).addDiscoverableService(service);
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                shadowOf(gatt).allowCharacteristicNotification(characteristic);
            }
        }
    }

    void connect() {
        shadowOf(gatt).notifyConnection(watch.mac());
    }

    void drop() {
        shadowOf(gatt).notifyDisconnection(watch.mac());
    }

    /**
     * The watch notifies the app. Nothing goes out before the app has enabled notifications on
     * that characteristic, nor after the link is down.
     */
    public void notify(UUID service, UUID characteristic, byte[] value) {
        if (value.length > mtu) {
            throw new IllegalArgumentException("notification of " + value.length + " bytes over MTU " + mtu);
        }
        final byte[] copy = value.clone();
        main.postDelayed(() -> {
            BluetoothGattService gattService = gatt.getService(service);
            BluetoothGattCharacteristic target = gattService == null ? null : gattService.getCharacteristic(characteristic);
            if (up && target != null && notifying.contains(characteristic)) {
                target.setValue(copy);
                app.onCharacteristicChanged(gatt, target);
            }
        }, AIR_DELAY_MS);
    }

    private void later(Runnable runnable) {
        // Every callback is delivered on the main thread here; Android delivers GATT callbacks on
        // a binder thread unless connectGatt was given a Handler.
        main.postDelayed(runnable, AIR_DELAY_MS);
    }

    private final class Tap extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            up = newState == BluetoothProfile.STATE_CONNECTED;
            if (!up) {
                watch.linkDown(Link.this);
            }
            later(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            later(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (watch.refuseWrites) {
                later(() -> app.onCharacteristicWrite(g, characteristic, BluetoothGatt.GATT_WRITE_NOT_PERMITTED));
                return;
            }
            byte[] value = characteristic.getValue();
            watch.onWrite(Link.this, characteristic.getUuid(), Arrays.copyOf(value, value.length));
            later(() -> app.onCharacteristicWrite(g, characteristic, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // A disable value never removes a characteristic from notifying here; a real GATT
            // server stops notifying once the client config is written back to zero.
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(descriptor.getCharacteristic().getUuid());
            }
            later(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            // The whole MTU becomes the notification limit here; over ATT a notification carries
            // at most MTU minus 3 bytes, so the starting 20 matches only the 23-byte default.
            mtu = newMtu;
            later(() -> app.onMtuChanged(g, newMtu, status));
        }
    }
}
