/*
 * Dashboard fragment that turns each BatteryData reading into text and a rotating gauge needle.
 * When its view is created it finds the needle, resets every field to zero values, and registers
 * with EventBus and with BluetoothManager for connection and data events. Readings arrive through
 * notifyData and a disconnect resets the screen. A MessageEvent redraws only the temperature from
 * the last stored reading, so a change of the unit preference shows without new data.
 */
package ej.smart.battery.monitor.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.wandersnail.ble.Device;

import ej.smart.battery.monitor.app.R;
import ej.smart.battery.monitor.app.bean.BatteryData;
import ej.smart.battery.monitor.app.bean.MessageEvent;
import ej.smart.battery.monitor.app.util.BluetoothManager;
import ej.smart.battery.monitor.app.util.PrefUtils;
import ej.smart.battery.monitor.app.util.S;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Fragment1 extends LazyFragment implements BluetoothManager.BluetoothDataListener, BluetoothManager.BluetoothListener {
    /**
     * Last reading in its stored unit, kept so updateTemperature can redraw it in whatever unit
     * the preference gives.
     */
    private double temperature;
    /**
     * Gauge needle; it must be found before resetUI runs, since resetUI rotates it.
     */
    private ImageView dljt;

    public static Fragment newInstance() {
        return new Fragment1();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_1, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with unregister in onDestroyView; EventBus throws if the same subscriber is
        // registered twice, so a recreated view relies on that pairing.
        EventBus.getDefault().register(this);
        // Found before resetUI below, which rotates it.
        dljt = findViewById(R.id.dljt);
        dljt.setRotation(-145);

        BluetoothManager.getInstance().registerListener(this);
        resetUI();

        BluetoothManager.getInstance().registerDataListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void onScanBluetoothDevice(Device device) {

    }

    @Override
    public void onStartScan() {

    }

    @Override
    public void onStopScan() {

    }

    @Override
    public void onDeviceConnecting(String address) {

    }

    @Override
    public void onDeviceConnected(String address) {

    }

    @Override
    public void onDeviceConnectFail(String address) {

    }

    @Override
    public void onDeviceDisconnecting(String address) {

    }

    @Override
    public void onDeviceDisconnected(String address) {
        // Clears the last reading so its values are not left on screen after the link drops.
        resetUI();
    }

    @Override
    public void onBluetoothStateRefresh(int state) {

    }

    @Override
    public void onDataReceived(byte[] data) {

    }

    @Override
    public void onSendSuccess(byte[] data) {

    }

    @Override
    public void notifyData(BatteryData batteryData) {
        //SOC
        int soc = batteryData.getSoc();
        S.setText(this, R.id.soc, soc + "%");

        //soc旋转角度范围-145f ~ +143f
        double percentage = soc / 100.0;
        // Clamped to 0..1, so SOC 50 gives 0.5 * 288 - 145 = -1 degree and SOC 130 gives 143, the
        // same as 100.
        double clamp = Math.max(Math.min(percentage, 1.0), 0.0);
        float endDeg = (float) clamp * 288.0f - 145.0f;
        dljt.setRotation(endDeg);

        //电压
        S.setText(this, R.id.voltage, String.format("%.2f V", batteryData.getTotalVoltage()));

        //容量
        S.setText(this, R.id.capacity, String.format("%.2f Ah", batteryData.getFullCapacity()));

        //循环次数
        S.setText(this, R.id.tv_cycle, String.valueOf(batteryData.getCycleCount()));

        //剩余使用时长
        int remainTime = batteryData.getRemainTime();
        S.setText(this, R.id.tv_time, getRemainTime(remainTime));
        // Only one direction is shown: a positive inCurrent wins with a + sign, otherwise a
        // positive outCurrent gets a - sign, and if neither is positive the current shows 0.0 A
        // with no sign.
        float current = 0.0f;
        int flag = 0;
        float inCurrent = batteryData.getInCurrent();
        if (inCurrent > 0.0f) {
            flag = 1;
            current = inCurrent;
        } else if (batteryData.getOutCurrent() > 0.0f) {
            flag = -1;
            current = batteryData.getOutCurrent();
        }
        float power = batteryData.getPower();
        String currentStr = String.format("%.1f A", current);
        String powerStr = String.format("%.2f W", power);
        // The power text takes the same sign as the current: inCurrent 2.5 and power 30 give +2.5
        // A and +30.00 W.
        if (flag == 1) {
            currentStr = "+" + currentStr;
            powerStr = "+" + powerStr;
        } else if (flag == -1) {
            currentStr = "-" + currentStr;
            powerStr = "-" + powerStr;
        }

        //电流
        S.setText(this, R.id.tv_current, currentStr);

        //功率
        S.setText(this, R.id.tv_power, powerStr);


        //实时温度，同单位转换
        temperature = batteryData.getTemperature();
        // The raw value is stored first, so a later MessageEvent redraw uses this reading.
        updateTemperature();
    }

    private String getRemainTime(int remainTime) {
        // remainTime is in minutes: 125 gives 2h 5m, and 0 gives 0h 0m.
        return remainTime / 60 + "h " + remainTime % 60 + "m";
    }

    /**
     * Puts every field back to its zero or default text; used on view creation and on disconnect.
     */
    private void resetUI() {
        S.setText(this, R.id.soc, "0%");
        dljt.setRotation(-145.0f);
        S.setText(this, R.id.voltage, "0.00 V");
        S.setText(this, R.id.capacity, "0.00 Ah");
        S.setText(this, R.id.tv_cycle, "0");
        S.setText(this, R.id.tv_current, "0.0 A");
        S.setText(this, R.id.tv_power, "0.00 W");
        // Resets the stored reading too, so a later MessageEvent redraw shows 0.0, or 32.0 when
        // the unit preference converts.
        temperature = 0.0;
        updateTemperature();
        S.setText(this, R.id.status, getResources().getString(R.string.status_standby));
        S.setText(this, R.id.health, getResources().getString(R.string.health_perfect));
        S.setText(this, R.id.tv_cycle, "0");
        S.setText(this, R.id.tv_time, getRemainTime(0));
    }

    private void updateTemperature() {
        // The unit label comes from one preference and the conversion choice from another; value 0
        // keeps the stored number, and anything else applies × 1.8 + 32, so 25 becomes 77.0.
        String type = PrefUtils.getTempType(activity);
        double temp = temperature;
        if (PrefUtils.getTempTypeValue(activity) != 0) {
            temp = temp * 1.8f + 32;
        }
        S.setText(this, R.id.tv_temperature, String.format("%.1f ", temp) + type);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes both BluetoothManager registrations made in onViewCreated.
        BluetoothManager.getInstance().unregisterDataListener(this);
        BluetoothManager.getInstance().unregisterListener(this);
    }

    @Override
    public void onUserVisible() {

    }

    /**
     * ThreadMode.MAIN delivers the event on the main thread, where updateTemperature must touch
     * the views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        updateTemperature();
    }
}
