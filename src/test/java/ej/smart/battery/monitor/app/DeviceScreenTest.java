package ej.smart.battery.monitor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import ej.smart.battery.monitor.app.activity.BluetoothManagerActivity;
import ej.smart.battery.monitor.app.activity.MainActivity;
import ej.smart.battery.monitor.app.util.PrefUtils;
import host.Host;
import standin.BatteryStandIn;

public class DeviceScreenTest extends AppTest {
    /**
     * Address of the extra advertiser used by the scan and connect tests.
     */
    private static final String SPARE = "C0:FF:EE:00:00:03";

    /** A second battery in range that never answers a connection. */
    private static void advertise(String name, String address, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice spare = adapter.getRemoteDevice(address);
        shadowOf(spare).setName(name);
        // The scan result has no scan record and a zero timestamp; only the device, its name and
        // the signal strength matter here.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(spare, null, rssi, 0));
    }

    @Test
    public void headerShowsAdapterStateAndSwitchTurnsBluetoothOff() {
        // launch returns with the adapter on, after a one-second scan.
        BluetoothManagerActivity screen = launch();
        assertEquals(app.getString(R.string.opened), text(screen, R.id.switch_status));
        assertTrue(((SwitchCompat) screen.findViewById(R.id.bluetoothSwitch)).isChecked());
        // Clicking bluetoothSwitchView turns the adapter off within a second; the header text and
        // the switch then follow the adapter state.
        screen.findViewById(R.id.bluetoothSwitchView).performClick();
        Host.run(1000);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(app.getString(R.string.closed), text(screen, R.id.switch_status));
        assertFalse(((SwitchCompat) screen.findViewById(R.id.bluetoothSwitch)).isChecked());
    }

    @Test
    public void deniedPermissionsShowPermissionXDialogThenTheToast() {
        // With every permission denied, the device screen asks for them when it opens.
        shadowOf(app).denyPermissions(Host.PERMISSIONS);
        main = (MainActivity) Host.launch();
        BluetoothManagerActivity screen = Host.startNext();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        // Feeds a denial for each requested permission back, as the system would.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The explain dialog names the app.
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains(app.getString(R.string.app_name)));

        clickText(dialog.getWindow().getDecorView(), "Confirm");
        Host.idle();
        // Confirm opens system settings for a result; coming back cancelled without granting ends
        // in the no-permission toast.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Host.idle();
        assertEquals(app.getString(R.string.no_p), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Depth-first search for the first TextView with exactly that text. If performClick reports no
     * listener, the search goes on to later views.
     */
    private static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void withoutAdapterOrBleTheHeaderSaysSo() {
        // First case: no Bluetooth adapter at all.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BluetoothManagerActivity screen = launch();
        assertEquals(app.getString(R.string.bluetooth_not_supported), text(screen, R.id.switch_status));
        assertEquals(app.getString(R.string.bluetooth_not_supported), ShadowToast.getTextOfLatestToast());
        // Closing both activities and releasing the manager lets the second launch start from
        // scratch.
        screen.finish();
        main.finish();
        releaseBluetooth();

        ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        // Second case: an adapter without the BLE feature.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        screen = launch();
        assertEquals(app.getString(R.string.ble_not_supported), text(screen, R.id.switch_status));
        assertEquals(app.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanListsBatteriesOnlyStrongestFirstAndStopsTheSpinner() {
        BluetoothManagerActivity screen = launch();
        assertNotNull(row(screen, BatteryStandIn.ADDRESS));
        assertNull(row(screen, BatteryStandIn.OTHER_ADDRESS));
        assertEquals(BatteryStandIn.NAME, text(row(screen, BatteryStandIn.ADDRESS), R.id.name));
        // Signal strength is shown as the raw number followed by "db".
        assertEquals(BatteryStandIn.RSSI + "db", text(row(screen, BatteryStandIn.ADDRESS), R.id.rssi));

        advertise("LIBATT-spare", SPARE, -30);
        SwipeRefreshLayout refresh = screen.findViewById(R.id.switchRefreshLayout);
        // Within 11 s of looper time, the spinner stops on its own.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(refresh.isRefreshing());

        // Calls the refresh listener the layout holds, as a pull-down would.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(refresh, "mListener");
        listener.onRefresh();
        Host.run(200);
        assertTrue(refresh.isRefreshing());
        assertEquals(app.getString(R.string.scanning), ShadowToast.getTextOfLatestToast());
        assertNull(row(screen, BatteryStandIn.OTHER_ADDRESS));
        assertTrue(row(screen, SPARE).getTop() < row(screen, BatteryStandIn.ADDRESS).getTop());
    }

    @Test
    public void tapConnectsThenTheScreenCloses() {
        advertise("ej-silent", SPARE, -70);
        BluetoothManagerActivity screen = launch();
        row(screen, SPARE).performClick();
        Host.run(100);
        // The silent device shows connecting at first, and its status returns to empty once 8 s
        // pass without an answer.
        assertEquals(app.getString(R.string.connecting), text(row(screen, SPARE), R.id.bt_status));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        Host.run(100);
        assertEquals("", text(row(screen, SPARE), R.id.bt_status));

        row(screen, BatteryStandIn.ADDRESS).performClick();
        Host.run(300);
        assertEquals(app.getString(R.string.connected), text(row(screen, BatteryStandIn.ADDRESS), R.id.bt_status));
        assertFalse(screen.isFinishing());
        Host.run(500);
        assertTrue(screen.isFinishing());
        // Back on the main screen, the first tab is selected and the connect button offers
        // disconnect.
        assertEquals(0, ((com.flyco.tablayout.SlidingTabLayout) main.findViewById(R.id.slidingTagLayout)).getCurrentTab());
        assertEquals(app.getString(R.string.disconnect), text(main, R.id.connect));
    }

    @Test
    public void deviceLackingTheServiceACharacteristicOrNotificationsFailsToConnect() {
        BluetoothManagerActivity screen = launch();
        // Three runs each lack one of the service, the write characteristic or the notify
        // characteristic; the last run has all of them but refuses notifications.
        for (UUID lacking : new UUID[]{BatteryStandIn.SERVICE, BatteryStandIn.WRITE, BatteryStandIn.NOTIFY, null}) {
            battery.lacking = lacking;
            battery.refuseNotifications = lacking == null;
            row(screen, BatteryStandIn.ADDRESS).performClick();
            // 300 ms is enough for each attempt to fail before the next tap.
            Host.run(300);
            // The message names the case that failed; every case must show connect fail and keep
            // the screen open.
            assertEquals(String.valueOf(lacking), app.getString(R.string.connect_fail),
                    text(row(screen, BatteryStandIn.ADDRESS), R.id.bt_status));
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void renameKeepsTrimmedNameAndEmptyFallsBack() {
        BluetoothManagerActivity screen = launch();
        row(screen, BatteryStandIn.ADDRESS).findViewById(R.id.name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.et_name);
        assertEquals(BatteryStandIn.NAME, name.getText().toString());
        // Spaces around the new name are trimmed before it is saved under the device address and
        // shown.
        name.setText("  Boat  ");
        dialog.findViewById(R.id.btn_save).performClick();
        Host.run(100);
        assertFalse(dialog.isShowing());
        assertEquals("Boat", PrefUtils.getDisplayName(app, BatteryStandIn.ADDRESS));
        assertEquals("Boat", text(row(screen, BatteryStandIn.ADDRESS), R.id.name));

        row(screen, BatteryStandIn.ADDRESS).findViewById(R.id.name).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_name)).setText(" ");
        dialog.findViewById(R.id.btn_save).performClick();
        Host.run(100);
        assertEquals(BatteryStandIn.NAME, text(row(screen, BatteryStandIn.ADDRESS), R.id.name));

        row(screen, BatteryStandIn.ADDRESS).findViewById(R.id.name).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // Close dismisses the dialog.
        dialog.findViewById(R.id.btn_close).performClick();
        assertFalse(dialog.isShowing());
    }
}
