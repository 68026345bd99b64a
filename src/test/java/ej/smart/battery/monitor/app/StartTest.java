/*
 * Checks how MainActivity starts. With German saved, it shows three pages and three tabs, a
 * setting and an upgrade button, and German strings, and it opens the device screen first. An
 * intent with goConnect set to false opens settings instead.
 */
package ej.smart.battery.monitor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.flyco.tablayout.SlidingTabLayout;

import org.junit.Test;

import ej.smart.battery.monitor.app.activity.BluetoothManagerActivity;
import ej.smart.battery.monitor.app.activity.MainActivity;
import ej.smart.battery.monitor.app.activity.SettingActivity;
import ej.smart.battery.monitor.app.util.PrefUtils;
import host.Host;

public class StartTest extends AppTest {

    @Test
    public void startShowsThreePagesAndOpensTheDeviceScreen() {
        // The language is stored before launch so that the first screen is already built in
        // German.
        PrefUtils.setLanguage(app, "de");
        main = (MainActivity) Host.launch();
        assertEquals(3, ((ViewPager) main.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals(3, ((SlidingTabLayout) main.findViewById(R.id.slidingTagLayout)).getTabCount());
        assertNotNull(main.findViewById(R.id.setting));
        assertNotNull(main.findViewById(R.id.upgrade));
        assertEquals("Übersicht", main.getString(R.string.tab_dashboard));
        // Without a goConnect extra, the first activity started is the device screen.
        assertEquals(BluetoothManagerActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void goConnectFalseOpensSettings() {
        Intent intent = new Intent(app, MainActivity.class).putExtra("goConnect", false);
        Host.start(intent);
        assertEquals(SettingActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
