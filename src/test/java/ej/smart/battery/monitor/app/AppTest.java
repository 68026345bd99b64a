package ej.smart.battery.monitor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.wandersnail.ble.Device;
import ej.smart.battery.monitor.app.activity.BluetoothManagerActivity;
import ej.smart.battery.monitor.app.activity.MainActivity;
import ej.smart.battery.monitor.app.util.BluetoothManager;
import host.Host;
import standin.BatteryStandIn;

/**
 * The app started as its users start it, with the battery stand-in in range.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected BatteryStandIn battery;
    protected MainActivity main;

    @Before
    public void setUpHost() {
        app = Host.app();
        battery = Host.setUp();
    }

    @After
    public void releaseBluetooth() {
        BluetoothManager.getInstance().release();
    }

    /** Starts the app from the launcher; returns the device screen it opens, once it has scanned. */
    protected BluetoothManagerActivity launch() {
        main = (MainActivity) Host.launch();
        BluetoothManagerActivity screen = Host.startNext();
        Host.run(1000);
        return screen;
    }

    /** Starts the app and connects to the battery from the device screen. */
    protected BluetoothManagerActivity connect() {
        BluetoothManagerActivity screen = launch();
        row(screen, BatteryStandIn.ADDRESS).performClick();
        Host.run(600);
        return screen;
    }

    /** The device screen's row for that address. */
    protected static View row(Activity screen, String address) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i).findViewById(R.id.itemMain);
            if (item != null && ((Device) item.getTag()).getAddress().equals(address)) {
                return item;
            }
        }
        return null;
    }

    /** Under a comma locale, OK takes the value's own prefill ("0,00"), and a lone point keeps the dialog open. */
    protected static void editCommaPrefillThenAPoint(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("0,00", text(dialog.findViewById(R.id.et_name), R.id.et_name));
        dialog.findViewById(R.id.btn_save).performClick();
        assertFalse(dialog.isShowing());
        screen.findViewById(id).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_name)).setText(".");
        dialog.findViewById(R.id.btn_save).performClick();
        assertTrue(dialog.isShowing());
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}
