/*
 * Tests SettingActivity, which is reached through the main screen's setting button. openSettings
 * clicks that button and returns the activity the host starts next. marker reads which drawable an
 * icon was created from, to tell the selected option from the others. The checks cover several
 * cases: a language choice is saved, marked and applied, and a relaunch intent rebuilds the main
 * screen in that language. They also cover the German comma prefill, and edited currents and full
 * voltage being sent to the battery as separate frames in a fixed order.
 */
package ej.smart.battery.monitor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ej.smart.battery.monitor.app.activity.MainActivity;
import ej.smart.battery.monitor.app.activity.SettingActivity;
import ej.smart.battery.monitor.app.util.BluetoothManager;
import ej.smart.battery.monitor.app.util.PrefUtils;
import host.Host;

public class SettingsTest extends AppTest {

    private SettingActivity openSettings() {
        main.findViewById(R.id.setting).performClick();
        return Host.startNext();
    }

    private int marker(SettingActivity settings, int id) {
        // Returns the resource id that the icon's drawable came from: shape_select for the chosen
        // option, shape_no_select otherwise.
        return shadowOf(((ImageView) settings.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void languageIsMarkedSavedAppliedAndTheMainScreenReopensSettings() {
        launch();
        SettingActivity settings = openSettings();
        assertEquals(R.drawable.shape_select, marker(settings, R.id.yingyuIv));
        // Picking German stores "de", moves the marker and switches the app's resources at once,
        // so getString already returns German text.
        settings.findViewById(R.id.deyu).performClick();
        assertEquals("de", PrefUtils.getLanguage(app));
        assertEquals(R.drawable.shape_select, marker(settings, R.id.deyuIv));
        assertEquals(R.drawable.shape_no_select, marker(settings, R.id.yingyuIv));
        assertEquals("Einstellungen", app.getString(R.string.settings));
        settings.findViewById(R.id.tv_standby_current).performClick();
        // Saving the standby-current dialog without typing keeps 0.00 A, the value shown with no
        // battery connected.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_save).performClick();
        assertEquals("0.00 A", text(settings, R.id.tv_standby_current));

        // The language change starts a MainActivity intent with goConnect set to false. Delivering
        // it to the running main screen must finish that screen.
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertFalse(relaunch.getBooleanExtra("goConnect", true));
        main.onNewIntent(relaunch);
        assertTrue(main.isFinishing());
        // The rebuilt main screen shows German tab titles. Because goConnect is false, it opens
        // settings again instead of the device screen.
        MainActivity german = Host.startNext();
        List<String> texts = Host.texts(german.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Übersicht") && texts.contains("Einstellungen"));
        assertEquals(SettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With no battery, saving settings only shows a toast.
        settings.findViewById(R.id.btn_save).performClick();
        assertEquals("Please connect battery device first!", ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.btn_back).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    @Config(qualifiers = "de")
    public void editDialogTakesItsCommaPrefillAndIgnoresAPoint() {
        launch();
        editCommaPrefillThenAPoint(openSettings(), R.id.tv_full_battery_voltage);
    }

    @Test
    public void currentsAndFullVoltageAreEditedThenSentInOrder() {
        connect();
        Host.run(100);
        SettingActivity settings = openSettings();
        assertEquals("5.00 A", text(settings, R.id.tv_charging_current));
        assertEquals("58.40 V", text(settings, R.id.tv_full_battery_voltage));
        settings.findViewById(R.id.tv_charging_current).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.charging_current), text(dialog.findViewById(R.id.tv_title), R.id.tv_title));
        ((EditText) dialog.findViewById(R.id.et_name)).setText("2.5");
        dialog.findViewById(R.id.btn_save).performClick();
        assertEquals("2.50 A", text(settings, R.id.tv_charging_current));

        int before = battery.written.size();
        // The save is followed by 200 ms of host time, during which regular data polls are also
        // written. These polls are removed so that only the settings frames are compared.
        settings.findViewById(R.id.btn_save).performClick();
        Host.run(200);
        List<String> sent = new ArrayList<>(battery.written.subList(before, battery.written.size()));
        sent.removeIf(BluetoothManager.GET_DATA_HEX::equals);
        // Four frames arrive in a fixed order, one per value. The first carries the edited
        // charging current.
        assertEquals(List.of("CB5AD204000009C4FD3877", "CB5AD30400000000FE0477",
                "CB5AD40400000000FE0377", "CB5AD5040000E420FCFE77"), sent);
        // The 2.5 A entered reaches the battery as 2500, that is 2.5 × 1000.
        assertEquals(2500, battery.chargeCurrent);
    }
}
