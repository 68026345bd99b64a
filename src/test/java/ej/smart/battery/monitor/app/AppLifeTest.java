/*
 * Checks app-wide behaviour after start: the log shared from the settings button, the release of
 * Bluetooth when back leaves the main screen, and the loading dialog's text, cancel flag and
 * closing.
 */
package ej.smart.battery.monitor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import cn.wandersnail.ble.EasyBLE;
import ej.smart.battery.monitor.app.activity.BluetoothManagerActivity;
import ej.smart.battery.monitor.app.activity.SettingActivity;
import ej.smart.battery.monitor.app.util.BluetoothManager;
import host.Host;
import standin.BatteryStandIn;

public class AppLifeTest extends AppTest {

    @Test
    public void longPressOnSettingsSharesTheFrameLog() throws IOException {
        connect();
        // Lets at least one poll and its answer reach the log.
        Host.run(100);
        main.findViewById(R.id.setting).performLongClick();
        // The share goes through a chooser that wraps the ACTION_SEND intent carrying the log's
        // content URI.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = app.getContentResolver().openInputStream(log)) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Sent frames are logged as lowercase hex after "send:", and received ones as
            // uppercase hex after "recv:".
            assertTrue(text, text.contains("send:" + BluetoothManager.GET_DATA_HEX.toLowerCase()));
            assertTrue(text, text.contains("recv:DDD0002C"));
        }
    }

    @Test
    public void backReleasesBluetoothAndTheAppStartsAgain() {
        connect();
        // Kept to compare with the instance after the next launch.
        BluetoothManager released = BluetoothManager.getInstance();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertTrue(EasyBLE.getInstance().getConnections().isEmpty());
        // Counts the polls so far; an unchanged count after two more seconds shows the polling
        // timer stopped with the release.
        int polled = Collections.frequency(battery.written, BluetoothManager.GET_DATA_HEX);
        Host.run(2100);
        assertEquals(polled, Collections.frequency(battery.written, BluetoothManager.GET_DATA_HEX));

        BluetoothManagerActivity screen = launch();
        // A fresh launch builds a new manager instead of reusing the released one, and that
        // manager can still scan the battery.
        assertNotSame(released, BluetoothManager.getInstance());
        assertNotNull(row(screen, BatteryStandIn.ADDRESS));
    }

    @Test
    public void loadingDialogShowsItsMessageAndClosesWithTheActivity() {
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity activity = controller.get();
        // The two-argument form shows a cancelable dialog with a visible message.
        activity.showLoading("Wait", true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView tip = dialog.findViewById(R.id.tipTextView);
        assertTrue(dialog.isShowing());
        assertEquals("Wait", tip.getText().toString());
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertTrue(shadowOf(dialog).isCancelable());
        activity.closeLoading();
        assertFalse(dialog.isShowing());

        // The one-argument form with an empty message reuses the same dialog, hides the message
        // view and makes the dialog non-cancelable.
        activity.showLoading("");
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, tip.getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
        // Destroying the activity closes a dialog that is still showing.
        controller.pause().stop().destroy();
        assertFalse(dialog.isShowing());
    }
}
