/*
 * Robolectric tests of MainActivity as it scans, connects to the simulated Box and fills its
 * screen from the box's replies. Each test except the Bluetooth-off one builds a fresh Box, so the
 * activity starts with Bluetooth on, permission granted and the box already scanned. Assertions
 * read the text views, the GATT's last written bytes and the latest dialog or toast.
 */
package com.pelledor.smartbox.meihaorenjia.smartboxwifi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.pelledor.smartbox.meihaorenjia.smartboxwifi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The id must belong to a TextView, or the cast fails.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void permissionAnswerScansAndListsEachNamedDeviceOnce_scanButtonRescans() throws Exception {
        Box box = new Box();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothAdapter.LeScanCallback> callbacks = shadowOf(adapter).getLeScanCallbacks();
        assertEquals(1, callbacks.size()); // the permission answer's scan replaces onStart's
        for (BluetoothAdapter.LeScanCallback scan : callbacks) {
            scan.onLeScan(box.device, -40, new byte[0]);
            // The box appears a second time and the other device has no name set, yet the list
            // still holds one row, so repeats and unnamed devices are both left out.
            scan.onLeScan(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"), -40, new byte[0]);
        }
        RecyclerView list = box.main.get().findViewById(R.id.lvDevices);
        assertEquals(1, list.getAdapter().getItemCount());

        // The scan button empties the list and restarts scanning with exactly one callback;
        // stopping the activity then unregisters it.
        box.main.get().findViewById(R.id.button).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(1, callbacks.size());
        box.main.pause().stop();
        assertEquals(0, callbacks.size());
    }

    @Test
    public void bluetoothOffDialogClosesOrOpensSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No Box is built here, so Bluetooth is off and setup shows the dialog at once.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());

        // Tapping scan while Bluetooth is still off shows the dialog again. This time confirm
        // closes it and starts the system Bluetooth settings.
        activity.findViewById(R.id.button).performClick();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.confirm).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void connectAsksForAddressThenReportsDisconnect() throws Exception {
        Box box = new Box();
        // The tap shows a dialog straight away; it stays open until the connection is made.
        box.tapDevice();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        box.connect();
        // Once connected, the app's first write is the address request, and the dialog has been
        // dismissed.
        assertEquals("地址", box.written());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A disconnect must raise the disconnect toast.
        shadowOf(box.gatt).notifyDisconnection(box.device.getAddress());
        Box.idle();
        assertEquals("蓝牙连接断开", ShadowToast.getTextOfLatestToast());
        // Tapping again opens a new GATT, and the old one must be closed by then.
        box.tapDevice();
        Box.idle();
        assertTrue(shadowOf(box.gatt).isClosed()); // a new connection closes the old one
    }

    @Test
    public void deviceInfoRepliesFillTheScreen() throws Exception {
        Box box = new Box().connect();
        MainActivity activity = box.main.get();
        // Info type 1 carries status, battery, network, RAM MB and ROM MB. Totals are 1024 and
        // 8192 MB, and the percent rounds up: 700/1024 is 68.4, shown as 69. ROM 4096/8192 gives
        // 50. Each value ends with a space.
        box.reply("1设备信息[\"ready\",\"80\",\"4G\",\"700\",\"4096\"]");
        assertEquals("ready", text(activity, R.id.tips));
        assertEquals("80% ", text(activity, R.id.charger));
        assertEquals("4G ", text(activity, R.id.network));
        assertEquals("69%(700MB/1024MB) ", text(activity, R.id.ram));
        assertEquals("50%(4096MB/8192MB) ", text(activity, R.id.rom));

        // Info type 2 carries location, version, ICCID and a WiFi flag. It swaps the scan list and
        // button for the info views, and the flag 1 checks the switch.
        box.reply("2设备信息[\"Room 1\",\"v1.2\",\"8986\",\"1\"]");
        assertEquals(View.GONE, activity.findViewById(R.id.lvDevices).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button).getVisibility());
        for (int id : new int[]{R.id.lvInfo, R.id.peiwang, R.id.button_refresh}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals("Room 1 ", text(activity, R.id.address));
        assertEquals("v1.2 ", text(activity, R.id.version));
        assertEquals("8986  ", text(activity, R.id.iccid));
        Switch wifi = activity.findViewById(R.id.wifiSWitch);
        assertTrue(wifi.isChecked());

        // This ICCID leaves the shown text unchanged, while flag 0 unchecks the switch.
        box.reply("2设备信息[\"Room 1\",\"v1.2\",\"123456\",\"0\"]");
        assertEquals("8986  ", text(activity, R.id.iccid));
        assertFalse(wifi.isChecked());

        // A reply with too few fields and one whose RAM is not a number must not break the
        // handler: the valid reply after them still updates the screen.
        box.reply("1设备信息[\"short\"]");
        box.reply("1设备信息[\"bad\",\"80\",\"4G\",\"many\",\"4096\"]");
        box.reply("1设备信息[\"idle\",\"20\",\"WiFi\",\"1024\",\"8192\"]");
        assertEquals("20% ", text(activity, R.id.charger));
        // 1024 of 1024 MB gives 100%.
        assertEquals("100%(1024MB/1024MB) ", text(activity, R.id.ram));
    }

    @Test
    public void refreshButtonAndReturnAskForDeviceInfo() throws Exception {
        Box box = new Box().connect();
        box.main.get().findViewById(R.id.button_refresh).performClick();
        assertEquals("刷新设备信息", box.written());

        // The click writes the switch's own command first, so the refresh check below proves that
        // restarting asks again.
        box.main.get().findViewById(R.id.wifiSWitch).performClick();
        box.main.pause().stop().restart();
        assertEquals("刷新设备信息", box.written());
    }

    @Test
    public void wifiSwitchTurnsTheBoxWifiOnAndOff() throws Exception {
        Box box = new Box().connect();
        Switch wifi = box.main.get().findViewById(R.id.wifiSWitch);
        // Changing the checked state in code also writes the command, not only a user click.
        wifi.setChecked(true);
        assertEquals("打开WIFI", box.written());
        wifi.setChecked(false);
        assertEquals("关闭WIFI", box.written());
    }

    @Test
    public void destroyLeavesSetupModeAndDropsThePendingConnection() throws Exception {
        Box box = new Box().connect();
        // A second tap starts a pending connection. Destroying the activity writes the leave-setup
        // command, dismisses the dialog and closes the connected GATT.
        box.tapDevice();
        box.main.pause().stop().destroy();
        Box.idle();
        assertEquals("退出配网模式", box.written());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Still one GATT: the pending connection was dropped before it opened another.
        assertEquals(1, shadowOf(box.device).getBluetoothGatts().size());
        assertTrue(shadowOf(box.gatt).isClosed());
    }
}
