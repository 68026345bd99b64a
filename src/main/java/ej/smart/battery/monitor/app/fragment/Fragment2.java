/*
 * Shows six battery settings (rated and remaining capacity, under and full voltage, and two
 * protection delays), lets the user edit each one in a dialog, and on save sends all six to the
 * device in one packet. The fields hold the working values. onResume fills them from the Bluetooth
 * manager's last battery data, the dialogs overwrite them, and a disconnect zeroes them. The save
 * button reads them along with the chosen temperature unit. Both Bluetooth listeners are
 * registered in onViewCreated and removed in onDestroy.
 */
package ej.smart.battery.monitor.app.fragment;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import cn.wandersnail.ble.Device;
import cn.wandersnail.commons.util.ToastUtils;

import ej.smart.battery.monitor.app.R;
import ej.smart.battery.monitor.app.bean.BatteryData;
import ej.smart.battery.monitor.app.bean.MessageEvent;
import ej.smart.battery.monitor.app.util.BluetoothManager;
import ej.smart.battery.monitor.app.util.PrefUtils;
import ej.smart.battery.monitor.app.util.S;
import ej.smart.battery.monitor.app.util.TransUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * 参数设置
 */
public class Fragment2 extends BaseFragment implements
        BluetoothManager.BluetoothDataListener, BluetoothManager.BluetoothListener, View.OnClickListener {

    /**
     * Bound in initView. Each one sends its clicks to onClick, which uses the view id to pick the
     * value to edit.
     */
    private TextView tv_rated_capacity;
    private TextView tv_remaining_capacity;
    private TextView tv_under_voltage;
    private TextView tv_full_battery_voltage;
    private TextView tv_full_charge_delay;
    private TextView tv_over_discharge_delay;

    /**
     * Temperature unit choice as set by initTemp: 0 for the tempC option, anything else for tempF.
     * It is only written to preferences when the save button is pressed.
     */
    private int unit;

    /**
     * 额定容量
     */
    private float ratedCapacity;

    /**
     * 剩余容量
     */
    private float remainCapacity;

    /**
     * 欠压电压
     */
    private float underVoltage;

    /**
     * 满电电压
     */
    private float fullVoltage;

    /**
     * 充满保护延时
     */
    private int fullProtectDelay;

    /**
     * 过放保护延时
     */
    private int underProtectDelay;

    public static Fragment newInstance() {
        return new Fragment2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are bound before the listeners are registered, because a disconnect callback calls
        // resetUI. The zeros shown by resetUI are replaced in onResume, which runs after this
        // method.
        initView(view);
        BluetoothManager.getInstance().registerListener(this);
        this.resetUI();
        //注册蓝牙数据监听器
        BluetoothManager.getInstance().registerDataListener(this);
        // Restores the stored unit. The two clicks below only change the in-memory choice until
        // save is pressed.
        initTemp(PrefUtils.getTempTypeValue(activity));

        //温度的监听
        findViewById(R.id.tempC).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initTemp(0);
            }
        });
        findViewById(R.id.tempF).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initTemp(1);
            }
        });
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The unit is persisted only here, so a tempC/tempF choice made without saving is
                // lost when the view is created again.
                PrefUtils.setTempTypeValue(activity, unit);
                // Tells EventBus subscribers that the settings were saved. The event carries no
                // data.
                EventBus.getDefault().post(new MessageEvent());
                // Each value is scaled by 1000 and truncated to an int, so 12.5 AH becomes 12500.
                // The payload order is rated capacity, under voltage, full voltage, remaining
                // capacity, then the two delays. This is not the on-screen order, and reordering
                // these lines changes the packet layout.
                byte[] o1 = TransUtils.int2bytes((int) (ratedCapacity * 1000));
                byte[] o2 = TransUtils.int2bytes((int) (underVoltage * 1000));
                byte[] o3 = TransUtils.int2bytes((int) (fullVoltage * 1000));
                byte[] o4 = TransUtils.int2bytes((int) (remainCapacity * 1000));
                byte[] o5 = TransUtils.short2bytes((short) fullProtectDelay);
                byte[] o6 = TransUtils.short2bytes((short) underProtectDelay);
                byte[] data = TransUtils.concatAll(o1,o2,o3,o4,o5,o6);
                // Three fixed header bytes followed by the payload length, cast to a single byte.
                byte[] re = new byte[]{(byte) 0xCB, 0x5A, (byte) 0xD1, (byte) data.length};
                re = TransUtils.concatAll(re, data);
                // When send returns false the user is asked to connect. The fields keep their
                // edited values, so pressing save again resends them.
                if (!BluetoothManager.getInstance().send(TransUtils.getSendData(re))) {
                    ToastUtils.showShort("Please connect battery device first!");
                }

            }
        });
    }

    /**
     * Reloads every value from the manager's battery data each time the fragment resumes. Dialog
     * edits that were not sent are overwritten here.
     */
    @Override
    public void onResume() {
        super.onResume();
        BatteryData batteryData = BluetoothManager.getInstance().getBatteryData();
        ratedCapacity = batteryData.getFullCapacity();
        remainCapacity = batteryData.getRemainCapacity();
        underVoltage = batteryData.getUnderVoltage();
        fullVoltage = batteryData.getFullVoltage();
        fullProtectDelay = batteryData.getFullProtectDelay();
        underProtectDelay = batteryData.getUnderProtectDelay();
        showValues();
    }

    /**
     * Pairs with the two registrations in onViewCreated.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        BluetoothManager.getInstance().unregisterDataListener(this);
        BluetoothManager.getInstance().unregisterListener(this);
    }

    /**
     * Live data is ignored. The screen only changes on resume, on a dialog edit or on a
     * disconnect.
     */
    @Override
    public void notifyData(BatteryData batteryData) {

    }

    @Override
    public void onStartScan() {

    }

    @Override
    public void onStopScan() {

    }

    @Override
    public void onScanBluetoothDevice(Device bluetoothDevice) {

    }

    @Override
    public void onDeviceConnected(String address) {
    }

    @Override
    public void onDeviceConnecting(String address) {

    }

    @Override
    public void onDeviceDisconnecting(String address) {

    }

    /**
     * Zeroes the values so that nothing from the lost device remains on screen.
     */
    @Override
    public void onDeviceDisconnected(String address) {
        resetUI();
    }

    private void resetUI() {
        ratedCapacity = 0;
        remainCapacity = 0;
        underVoltage = 0;
        fullVoltage = 0;
        fullProtectDelay = 0;
        underProtectDelay = 0;
        showValues();
    }

    /**
     * Capacities and voltages get two decimals and a unit, while delays are bare integers. After a
     * dialog edit a delay reads, for example, "30 s", but after a refresh it reads "30".
     */
    private void showValues() {
        S.setText(this, R.id.tv_rated_capacity, String.format("%.2f AH", ratedCapacity));
        S.setText(this, R.id.tv_remaining_capacity, String.format("%.2f AH", remainCapacity));
        S.setText(this, R.id.tv_under_voltage, String.format("%.2f V", underVoltage));
        S.setText(this, R.id.tv_full_battery_voltage, String.format("%.2f V", fullVoltage));
        S.setText(this, R.id.tv_full_charge_delay, String.valueOf(fullProtectDelay));
        S.setText(this, R.id.tv_over_discharge_delay, String.valueOf(underProtectDelay));
    }

    /**
     * Index 0 highlights the tempC indicator and any other index highlights tempF. The index is
     * also stored in unit.
     */
    private void initTemp(int index) {
        unit = index;

        if (index == 0) {
            S.setImageRes(requireActivity(), R.id.tempCIv, R.drawable.shape_select);
            S.setImageRes(requireActivity(), R.id.tempFIv, R.drawable.shape_no_select);
        } else {
            S.setImageRes(requireActivity(), R.id.tempCIv, R.drawable.shape_no_select);
            S.setImageRes(requireActivity(), R.id.tempFIv, R.drawable.shape_select);
        }
    }

    @Override
    public void onDataReceived(byte[] data) {

    }


    /**
     * Registers this fragment as the click listener for all six value views.
     */
    private void initView(View view) {
        this.tv_rated_capacity = view.findViewById(R.id.tv_rated_capacity);
        this.tv_under_voltage = view.findViewById(R.id.tv_under_voltage);
        this.tv_full_battery_voltage = view.findViewById(R.id.tv_full_battery_voltage);
        this.tv_rated_capacity.setOnClickListener(this);
        this.tv_under_voltage.setOnClickListener(this);
        this.tv_full_battery_voltage.setOnClickListener(this);
        this.tv_remaining_capacity = view.findViewById(R.id.tv_remaining_capacity);
        this.tv_remaining_capacity.setOnClickListener(this);
        this.tv_full_charge_delay = view.findViewById(R.id.tv_full_charge_delay);
        this.tv_full_charge_delay.setOnClickListener(this);
        this.tv_over_discharge_delay = view.findViewById(R.id.tv_over_discharge_delay);
        this.tv_over_discharge_delay.setOnClickListener(this);
    }

    @Override
    public void onSendSuccess(byte[] data) {
    }

    @Override
    public void onBluetoothStateRefresh(int code) {

    }

    @Override
    public void onDeviceConnectFail(String address) {

    }

    /**
     * Every id handled here belongs to a TextView bound in initView, so the cast holds. Delays
     * open an integer dialog. The other four values are prefilled with two decimals and open a
     * decimal dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_full_battery_voltage:
                showEditDialog((TextView) v, String.format("%.2f", fullVoltage), "V", false);
                break;
            case R.id.tv_full_charge_delay:
                showEditDialog((TextView) v, String.valueOf(fullProtectDelay), "s", true);
                break;
            case R.id.tv_over_discharge_delay:
                showEditDialog((TextView) v, String.valueOf(underProtectDelay), "s", true);
                break;
            case R.id.tv_rated_capacity:
                showEditDialog((TextView) v, String.format("%.2f", ratedCapacity), "AH", false);
                break;
            case R.id.tv_remaining_capacity:
                showEditDialog((TextView) v, String.format("%.2f", remainCapacity), "AH", false);
                break;
            case R.id.tv_under_voltage:
                showEditDialog((TextView) v, String.format("%.2f", underVoltage), "V", false);
                break;
            default:
                break;
        }
    }


    /**
     * 编辑参数值的弹出框
     */
    private void showEditDialog(TextView tv_value, String text, String unit, boolean isInteger) {
        //1、绘制界面
        View view = View.inflate(activity, R.layout.dialog_setting, null);
        // The title is copied from the first child of the value's parent when that child is a
        // TextView, so the row layout must keep its label first. Otherwise the title keeps the
        // layout's default text.
        TextView tvTitle = view.findViewById(R.id.tv_title);
        ViewParent parent = tv_value.getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            View firstChild = group.getChildAt(0);
            if (firstChild instanceof TextView) {
                tvTitle.setText(((TextView) firstChild).getText().toString());
            }
        }
        TextView tvUnit = view.findViewById(R.id.tv_unit);
        tvUnit.setText(unit);
        final EditText et_name = view.findViewById(R.id.et_name);
        et_name.setText(text);
        // Delays accept up to 5 digits only. Decimal values accept up to 10 characters including a
        // decimal point.
        if (isInteger) {
            et_name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
            et_name.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            et_name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
            et_name.setInputType(InputType.TYPE_CLASS_NUMBER |
                    InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }

        //2、弹出框
        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).create();
        // A touch outside the dialog does not close it. The close button or an accepted value
        // does.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        //关闭
        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        //确定
        final TextView tv_save = view.findViewById(R.id.btn_save);
        tv_save.setText("OK");
        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty or blank input leaves the dialog open and changes nothing.
                String result = et_name.getText().toString().trim();
                if (!TextUtils.isEmpty(result)) {
                    if (isInteger) {
                        // The number-only input type and the 5-digit limit keep this within int
                        // range, for example 99999 at most.
                        int value = Integer.parseInt(result);
                        tv_value.setText(value + " " + unit);
                        switch (tv_value.getId()){
                            case R.id.tv_full_charge_delay:
                                fullProtectDelay = value;
                                break;
                            case R.id.tv_over_discharge_delay:
                                underProtectDelay = value;
                                break;
                        }
                    } else {
                        // The label shows two decimals, but the full parsed value is kept. For
                        // example, 3.456 is shown as 3.46 and then sent as 3456. A comma, as the
                        // locale may prefill, counts as the decimal point; text that is no number
                        // leaves the dialog open.
                        float value;
                        try {
                            value = Float.parseFloat(result.replace(',', '.'));
                        } catch (NumberFormatException e) {
                            return;
                        }
                        tv_value.setText(String.format("%.2f " + unit, value));
                        switch (tv_value.getId()) {
                            case R.id.tv_remaining_capacity:
                                remainCapacity = value;
                                break;
                            case R.id.tv_rated_capacity:
                                ratedCapacity = value;
                                break;
                            case R.id.tv_under_voltage:
                                underVoltage = value;
                                break;
                            case R.id.tv_full_battery_voltage:
                                fullVoltage = value;
                                break;

                        }
                    }
                    // Dismisses only after a value was accepted. The change stays in the fields
                    // until the fragment's save button sends it.
                    dialog.dismiss();
                }
            }
        });
    }

}
