/*
 * Plays the box for MainActivity through Robolectric shadows. The constructor turns the adapter
 * on, launches the activity, grants the location permission and delivers one scan result. connect
 * then taps row 0, takes the newest GATT the app opened, gives it a service with a notifying
 * characteristic and reports the connection. After that, reply pushes text to the app as a
 * notification and written reads back the app's last write, both as UTF-8. Every step drains the
 * main looper, so posted UI work is finished before a test asserts.
 */
package com.pelledor.smartbox.meihaorenjia.smartboxwifi.ui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelledor.smartbox.meihaorenjia.smartboxwifi.R;
import com.pelledor.smartbox.meihaorenjia.smartboxwifi.presenter.BluetoothMessage;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

/**
 * Test helper that plays the box through Robolectric's shadow Bluetooth: the scan finds it, it
 * offers the alert-level characteristic, and it replies by notification.
 */
class Box {
    /**
     * Kept so tests can move the activity through pause, stop, restart and destroy.
     */
    final ActivityController<MainActivity> main;
    final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01");
    /**
     * Set only by connect, so reply and written work only after connect has run.
     */
    BluetoothGatt gatt;
    /**
     * Writable for the app's commands and notifying for replies. This single instance is reused,
     * and each reply overwrites its value.
     */
    private final BluetoothGattCharacteristic alert = new BluetoothGattCharacteristic(
            UUID.fromString("00002a06-0000-1000-8000-00805f9b34fb"),
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE);

    /** MainActivity launched with Bluetooth on, its permission answered, the box found. */
    Box() throws Exception {
        // A new process: no connection is left from an earlier test.
        Field gattField = BluetoothMessage.class.getDeclaredField("mGatt");
        gattField.setAccessible(true);
        // A null target works here because the field is static.
        gattField.set(null, null);
        // Enabled before launch; without this, the activity opens its Bluetooth-off dialog
        // instead, which the dialog test relies on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Answering request code 1 with a grant starts the scan whose callbacks the loop below
        // feeds.
        main.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(device).setName("SmartBox");
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            // Each registered callback gets the named device at -50 with empty scan data, so the
            // box becomes row 0.
            callback.onLeScan(device, -50, new byte[0]);
        }
    }

    /** Taps the box's row; the box connects and its service is discovered. */
    Box connect() {
        tapDevice();
        idle();
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The last GATT belongs to the latest tap; earlier ones may belong to connections that
        // were replaced.
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("00001802-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Adds the standard Client Characteristic Configuration descriptor, which the app needs to
        // turn on notifications.
        alert.addDescriptor(new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(alert);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(alert);
        // Reporting the connection is what lets the app go on to discovery and its first write.
        shadowOf(gatt).notifyConnection(device.getAddress());
        idle();
        return this;
    }

    void tapDevice() {
        // Always taps row 0, the box, since the constructor's scan added only it; row drains the
        // looper first so the row has been laid out.
        row(main.get().findViewById(R.id.lvDevices), 0).performClick();
    }

    void reply(String text) {
        alert.setValue(text.getBytes(UTF_8));
        // Calls the app's own GATT callback directly, the way a notification from the device would
        // arrive.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, alert);
        idle();
    }

    String written() {
        return new String(shadowOf(gatt).getLatestWrittenBytes(), UTF_8);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View row(RecyclerView list, int position) {
        idle();
        // Children are laid-out views, so this index matches the adapter position only for rows
        // already on screen.
        return list.getChildAt(position);
    }
}
