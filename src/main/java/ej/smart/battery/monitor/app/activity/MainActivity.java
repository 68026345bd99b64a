/*
 * Hosts the app's main screen: a three-page tab pager with settings and upgrade buttons. After
 * creation it opens either the Bluetooth device screen or the settings screen, depending on the
 * "goConnect" extra. It listens to the BluetoothManager singleton from onCreate to onDestroy and
 * reacts only to a successful connection, by returning to the first tab. The language constants
 * are shared with SettingActivity, which stores the chosen code through PrefUtils and relaunches
 * this activity so onCreate applies it.
 */
package ej.smart.battery.monitor.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.wandersnail.ble.Device;

import com.flyco.tablayout.SlidingTabLayout;

import ej.smart.battery.monitor.app.R;
import ej.smart.battery.monitor.app.fragment.Fragment1;
import ej.smart.battery.monitor.app.fragment.Fragment2;
import ej.smart.battery.monitor.app.fragment.Fragment3;
import ej.smart.battery.monitor.app.util.BluetoothManager;
import ej.smart.battery.monitor.app.util.DebugUtils;
import ej.smart.battery.monitor.app.util.PrefUtils;
import ej.smart.battery.monitor.app.util.S;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MainActivity extends BaseActivity implements BluetoothManager.BluetoothListener {
    private SlidingTabLayout slidingTabLayout;
    /**
     * Holds the pages in tab order; the adapter serves these same instances, so the list must be
     * filled before the adapter is set.
     */
    private List<Fragment> fragments = new ArrayList<>();

    //俄语
    public final static String EYU = "ru";
    //德语
    public final static String DEYU = "de";
    //拉脱维亚 latuoweiya
    public final static String LATUOWEIYA = "lv";
    //立陶宛 litaowan
    public final static String LITAOWAN = "lt";
    //爱沙尼亚 aishaniya
    public final static String AISHANIYA = "et";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //先初始化语言环境；
        S.changeLanguage(activity, new Locale(PrefUtils.getLanguage(this)));
        // The layout is inflated only after the saved language has been applied on the line above.
        setContentView(R.layout.activity_main);
        init();
        // The extra defaults to true, so a plain launch such as startActivity below goes to the
        // device screen; SettingActivity.changeLanguage passes false to come back to settings
        // instead.
        if (getIntent().getBooleanExtra("goConnect", true)) {
            BluetoothManagerActivity.startActivity(activity);
        } else {
            startActivity(new Intent(this, SettingActivity.class));
        }
        // Registered after init so slidingTabLayout is already set when onDeviceConnected fires;
        // onDestroy unregisters it.
        BluetoothManager.getInstance().registerListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BluetoothManager.getInstance().unregisterListener(this);
    }

    public static void startActivity(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        BluetoothManager.getInstance().release();
        // The release on the line above runs before super, while this activity is still alive;
        // onDestroy only unregisters the listener.
        super.onBackPressed();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The running instance finishes and a new one starts with the delivered intent, so
        // onCreate runs again with its language and its "goConnect" and "index" extras.
        finish();
        startActivity(intent);
    }

    private void init() {
        fragments.add(Fragment1.newInstance());
        fragments.add(Fragment2.newInstance());
        fragments.add(Fragment3.newInstance());
        ViewPager viewPager = findViewById(R.id.viewPager);
        // A limit equal to the page count keeps all three fragments alive off screen, while
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible one reach the resumed state.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        });

        slidingTabLayout = findViewById(R.id.slidingTagLayout);
        String[] titles = new String[fragments.size()];
        // The tab layout takes one title per page; all are empty strings, so no tab text comes
        // from here.
        Arrays.fill(titles, "");
        slidingTabLayout.setViewPager(viewPager, titles);
        slidingTabLayout.setCurrentTab(getIntent().getIntExtra("index", 0));
        findViewById(R.id.setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity, SettingActivity.class));
            }
        });
        // Returning true consumes the long press, so the click listener above does not also open
        // settings.
        findViewById(R.id.setting).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                DebugUtils.shareLog(MainActivity.this);
                return true;
            }
        });
        findViewById(R.id.upgrade).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startActivity(new Intent(MainActivity.this, UpgradeActivity.class));
                return true;
            }
        });
    }


    @Override
    public void onStartScan() {

    }

    @Override
    public void onScanBluetoothDevice(Device device) {

    }

    @Override
    public void onStopScan() {

    }

    @Override
    public void onDeviceConnecting(String address) {

    }

    @Override
    public void onDeviceConnected(String address) {
        // Each new connection brings the pager back to the first page.
        slidingTabLayout.setCurrentTab(0);
    }

    @Override
    public void onDeviceConnectFail(String address) {

    }

    @Override
    public void onDeviceDisconnecting(String address) {

    }

    @Override
    public void onDeviceDisconnected(String address) {

    }

    @Override
    public void onDataReceived(byte[] bytes) {

    }

    @Override
    public void onSendSuccess(byte[] bytes) {

    }

    @Override
    public void onBluetoothStateRefresh(int state) {

    }
}
