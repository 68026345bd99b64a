/*
 * Drives the main screen's second page, where battery parameters are shown and edited.
 * showParameters switches the ViewPager to that page and runs the host before any view is read.
 * edit opens one value's dialog, checks its title, unit and input type, and then saves. The tests
 * cover several cases: values loaded from a connected battery, a save sent to the battery as one
 * exact frame, the temperature-unit preference, a save with no battery, and the connect tab
 * following a dropped link, an automatic reconnect and a manual disconnect.
 */
package ej.smart.battery.monitor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ej.smart.battery.monitor.app.activity.BluetoothManagerActivity;
import ej.smart.battery.monitor.app.util.BluetoothManager;
import ej.smart.battery.monitor.app.util.PrefUtils;
import host.Host;

public class PagesTest extends AppTest {

    private void showParameters() {
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1);
        // Index 1 is the second tab. The host must run before the page's views hold their values.
        Host.run(100);
    }

    /** Opens a value's edit dialog, checks its title, unit and input, and enters the text. */
    private void edit(int id, int label, String unit, int inputType, String input) {
        main.findViewById(id).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(label), text(dialog.findViewById(R.id.tv_title), R.id.tv_title));
        assertEquals(unit, text(dialog.findViewById(R.id.tv_unit), R.id.tv_unit));
        EditText value = dialog.findViewById(R.id.et_name);
        assertEquals(inputType, value.getInputType());
        // A blank entry, here a single space, must be refused: pressing save leaves the dialog
        // open.
        value.setText(" ");
        dialog.findViewById(R.id.btn_save).performClick();
        assertTrue(dialog.isShowing());
        // A real value is accepted and closes the dialog, which is how the page text gets updated.
        value.setText(input);
        dialog.findViewById(R.id.btn_save).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void parametersLoadEditAndSaveToTheBattery() {
        connect();
        // Running the host after connecting lets the battery's values arrive before the page is
        // shown.
        Host.run(100);
        showParameters();
        assertEquals("100.00 AH", text(main, R.id.tv_rated_capacity));
        assertEquals("76.00 AH", text(main, R.id.tv_remaining_capacity));
        assertEquals("42.00 V", text(main, R.id.tv_under_voltage));
        assertEquals("58.40 V", text(main, R.id.tv_full_battery_voltage));
        // Loaded delays appear as bare integers, while an edited delay gains its unit, as in "7 s"
        // below.
        assertEquals("5", text(main, R.id.tv_full_charge_delay));
        assertEquals("10", text(main, R.id.tv_over_discharge_delay));

        // Capacities and voltages take decimals; the delay fields take whole numbers only, without
        // the decimal flag.
        int decimal = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        edit(R.id.tv_rated_capacity, R.string.rated_capacity, "AH", decimal, "120");
        assertEquals("120.00 AH", text(main, R.id.tv_rated_capacity));
        edit(R.id.tv_full_charge_delay, R.string.full_charge_delay, "s", InputType.TYPE_CLASS_NUMBER, "7");
        assertEquals("7 s", text(main, R.id.tv_full_charge_delay));

        // Choosing Fahrenheit marks its icon with shape_select at once, before anything is saved.
        main.findViewById(R.id.tempF).performClick();
        assertEquals(R.drawable.shape_select,
                shadowOf(((ImageView) main.findViewById(R.id.tempFIv)).getDrawable()).getCreatedFromResId());
        main.findViewById(R.id.btn_save).performClick();
        Host.run(100);
        // The last frame the battery received is compared byte for byte. An edit or a unit change
        // that alters the encoding changes this string.
        assertEquals("CB5AD1140001D4C00000A4100000E420000128E00007000AF98F77",
                battery.written.get(battery.written.size() - 1));
        // The entered 120 AH is stored as 120000, that is 120 × 1000.
        assertEquals(120000, battery.fullCapacity);
        assertEquals(1, PrefUtils.getTempTypeValue(app));
        // 77.0 °F is what 25 °C gives by 25 × 9 / 5 + 32.
        assertEquals("77.0 °F", text(main, R.id.tv_temperature));

        // After the link drops, the page resets every shown value to zero.
        battery.dropLink();
        Host.run(100);
        assertEquals("0.00 AH", text(main, R.id.tv_rated_capacity));
        assertEquals("0", text(main, R.id.tv_over_discharge_delay));
    }

    @Test
    @Config(qualifiers = "de")
    public void decimalDialogTakesItsCommaPrefillAndIgnoresAPoint() {
        launch();
        showParameters();
        editCommaPrefillThenAPoint(main, R.id.tv_under_voltage);
    }

    @Test
    public void savingWithoutABatteryKeepsTheUnitAndSaysSo() {
        launch();
        showParameters();
        // With no battery, save still stores the unit choice but shows a toast instead of sending
        // anything. The temperature reads 32.0 °F, which is 0 °C converted.
        main.findViewById(R.id.tempF).performClick();
        main.findViewById(R.id.btn_save).performClick();
        Host.idle();
        assertEquals("Please connect battery device first!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, PrefUtils.getTempTypeValue(app));
        assertEquals("32.0 °F", text(main, R.id.tv_temperature));
    }

    @Test
    public void connectTabFollowsTheLink() {
        launch();
        assertEquals(app.getString(R.string.connect), text(main, R.id.connect));
        main.findViewById(R.id.connect).performClick();
        // The device screen is the activity the host starts next. Running 1000 ms gives its scan
        // time to list the battery's row.
        BluetoothManagerActivity screen = Host.startNext();
        Host.run(1000);
        row(screen, standin.BatteryStandIn.ADDRESS).performClick();
        Host.run(300);
        assertEquals(app.getString(R.string.disconnect), text(main, R.id.connect));

        battery.dropLink();
        Host.run(100);
        // The label flips back to "connect" as soon as the link drops.
        assertEquals(app.getString(R.string.connect), text(main, R.id.connect));
        // 2100 ms outlasts the 2000 ms reconnect delay that Connection posts when autoReconnect is
        // set, so the label returns to "disconnect".
        Host.run(2100);
        assertEquals(app.getString(R.string.disconnect), text(main, R.id.connect));

        // Clicking the tab while connected disconnects instead of opening the device screen, so no
        // further activity is started.
        main.findViewById(R.id.connect).performClick();
        Host.run(100);
        assertFalse(BluetoothManager.getInstance().isConnected());
        assertEquals(app.getString(R.string.connect), text(main, R.id.connect));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
