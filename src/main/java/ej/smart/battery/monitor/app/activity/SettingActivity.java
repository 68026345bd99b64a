/*
 * Lets the user pick the app language and edit four battery settings, then send them to the
 * connected device. The four float fields start from BluetoothManager's battery data, with standby
 * set to 0. They are shown as two-decimal text and change only through the OK button of
 * showEditDialog. The save button reads them, turns each into a frame and sends the frames in a
 * fixed order, stopping at the first failed send. A language tap repaints the selection marks,
 * persists the code, applies the locale and relaunches MainActivity with "goConnect" false.
 */
package ej.smart.battery.monitor.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.wandersnail.commons.util.ToastUtils;

import ej.smart.battery.monitor.app.R;
import ej.smart.battery.monitor.app.bean.BatteryData;
import ej.smart.battery.monitor.app.util.BluetoothManager;
import ej.smart.battery.monitor.app.util.PrefUtils;
import ej.smart.battery.monitor.app.util.S;
import ej.smart.battery.monitor.app.util.TransUtils;

import java.util.Locale;

/**
 * @描述 设置中心
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {


    /**
     * These fields, not the view text, are what the save button sends: each is multiplied by 1000
     * and truncated to an int, so 2.5 goes out as 2500 and digits past the third decimal are lost.
     */
    private float chgCurrent; //充电电流
    private float dsgCurrent; //放电电流
    private float offsetCurrent; //待机
    private float fullVoltage; //充满固话电压


    /**
     * Found in initView; each is passed to showEditDialog, whose OK handler picks which field to
     * update from the view's id.
     */
    private TextView tv_charging_current; //充电电流
    private TextView tv_discharge_current; //放电电流
    private TextView tv_standby_current; //待机电流
    private TextView tv_full_battery_voltage; //充满固话电压

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initView();
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // Marks the saved language before any tap; a code not handled in updateLanguage leaves all
        // six marks unselected.
        String language = PrefUtils.getLanguage(activity);
        updateLanguage(language);
        findViewById(R.id.yingyu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeLanguage("en");
            }
        });
        findViewById(R.id.latuoweiya).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeLanguage(MainActivity.LATUOWEIYA);
            }
        });
        findViewById(R.id.deyu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeLanguage(MainActivity.DEYU);
            }
        });
        findViewById(R.id.litaowan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeLanguage(MainActivity.LITAOWAN);
            }
        });
        findViewById(R.id.aishaniya).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeLanguage(MainActivity.AISHANIYA);
            }
        });
        findViewById(R.id.eyu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeLanguage(MainActivity.EYU);
            }
        });
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isSend = false;
                // The four sends are chained: each later frame goes out only if the one before
                // returned true, so after a failure the remaining settings are skipped and those
                // already sent are not undone.
                byte[] data = TransUtils.int2bytes((int) (chgCurrent * 1000));
                // All four frames share the same first, second and fourth bytes and differ only in
                // the third, one per setting, followed by the four bytes from int2bytes; the whole
                // array goes through getSendData before sending.
                byte[] bytes = new byte[] {(byte) 0xcb, 0x5a, (byte) 0xd2, 0x04, data[0], data[1], data[2], data[3]};
                isSend = BluetoothManager.getInstance().send(TransUtils.getSendData(bytes));
                if (isSend) {
                    data = TransUtils.int2bytes((int) (dsgCurrent * 1000));
                    bytes = new byte[] {(byte) 0xcb, 0x5a, (byte) 0xd3, 0x04, data[0], data[1], data[2], data[3]};
                    isSend = BluetoothManager.getInstance().send(TransUtils.getSendData(bytes));
                }

                if (isSend) {
                    data = TransUtils.int2bytes((int) (offsetCurrent * 1000));
                    bytes = new byte[] {(byte) 0xcb, 0x5a, (byte) 0xd4, 0x04, data[0], data[1], data[2], data[3]};
                    isSend = BluetoothManager.getInstance().send(TransUtils.getSendData(bytes));
                }

                if (isSend) {
                    data = TransUtils.int2bytes((int) (fullVoltage * 1000));
                    bytes = new byte[] {(byte) 0xcb, 0x5a, (byte) 0xd5, 0x04, data[0], data[1], data[2], data[3]};
                    isSend = BluetoothManager.getInstance().send(TransUtils.getSendData(bytes));
                }

                // One toast covers any failed send, including a later one that failed after
                // earlier settings were already sent.
                if (!isSend) {
                    ToastUtils.showShort("Please connect battery device first!");
                }
            }
        });
        // Standby starts at 0 rather than coming from the battery data, so saving without editing
        // it sends 0 for that setting.
        BatteryData batteryData = BluetoothManager.getInstance().getBatteryData();
        chgCurrent = batteryData.getInCurrent();
        dsgCurrent = batteryData.getOutCurrent();
        offsetCurrent = 0;
        fullVoltage = batteryData.getFullVoltage();
        // String.format without a locale uses the JVM default, so under a default that writes
        // decimals with a comma these read like "1,50 A".
        S.setText(this, R.id.tv_charging_current, String.format("%.2f A", chgCurrent));
        S.setText(this, R.id.tv_discharge_current, String.format("%.2f A", dsgCurrent));
        S.setText(this, R.id.tv_standby_current, String.format("%.2f A", offsetCurrent));
        S.setText(this, R.id.tv_full_battery_voltage, String.format("%.2f V", fullVoltage));
    }

    private void changeLanguage(String language) {
        // Order matters: the marks are repainted at once, and the code is stored so
        // MainActivity.onCreate can reapply it. Then the locale is applied and MainActivity is
        // started with "goConnect" false, which makes it reopen settings rather than the device
        // screen.
        updateLanguage(language);
        PrefUtils.setLanguage(activity, language);
        Locale locale = new Locale(language);
        S.changeLanguage(activity, locale);
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("goConnect", false);
        startActivity(intent);
    }

    private void updateLanguage(String language) {
        // All six marks are cleared first, so exactly one is left selected, or none for a code the
        // switch does not list.
        S.setImageRes(this, R.id.yingyuIv, R.drawable.shape_no_select);
        S.setImageRes(this, R.id.latuoweiyaIv, R.drawable.shape_no_select);
        S.setImageRes(this, R.id.deyuIv, R.drawable.shape_no_select);
        S.setImageRes(this, R.id.litaowanIv, R.drawable.shape_no_select);
        S.setImageRes(this, R.id.aishaniyaIv, R.drawable.shape_no_select);
        S.setImageRes(this, R.id.eyuIv, R.drawable.shape_no_select);
        // language must not be null, since a switch on a String dereferences it; the cases use the
        // MainActivity constants plus the literal "en".
        switch (language) {
            case MainActivity.DEYU:
                S.setImageRes(this, R.id.deyuIv, R.drawable.shape_select);
                break;
            case "en":
                S.setImageRes(this, R.id.yingyuIv, R.drawable.shape_select);
                break;
            case MainActivity.LATUOWEIYA:
                S.setImageRes(this, R.id.latuoweiyaIv, R.drawable.shape_select);
                break;
            case MainActivity.AISHANIYA:
                S.setImageRes(this, R.id.aishaniyaIv, R.drawable.shape_select);
                break;
            case MainActivity.LITAOWAN:
                S.setImageRes(this, R.id.litaowanIv, R.drawable.shape_select);
                break;
            case MainActivity.EYU:
                S.setImageRes(this, R.id.eyuIv, R.drawable.shape_select);
                break;
            default:
                break;
        }
    }

    /**
     * 初始化页面组件
     */
    private void initView() {
        tv_charging_current = findViewById(R.id.tv_charging_current);
        tv_discharge_current = findViewById(R.id.tv_discharge_current);
        tv_standby_current = findViewById(R.id.tv_standby_current);
        // Every editable value view routes to this activity's onClick, which chooses the dialog
        // contents by view id.
        tv_charging_current.setOnClickListener(this);
        tv_discharge_current.setOnClickListener(this);
        tv_standby_current.setOnClickListener(this);
        tv_full_battery_voltage = findViewById(R.id.tv_full_battery_voltage);
        tv_full_battery_voltage.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_charging_current://充电电流
                // The prefill comes from the field, not the view text. Each of the four calls
                // passes isInt false, so all four open decimal input.
                showEditDialog((TextView) view, String.format("%.2f", chgCurrent), "A", false);
                break;
            case R.id.tv_discharge_current://放电电流
                showEditDialog((TextView) view, String.format("%.2f", dsgCurrent), "A", false);
                break;
            case R.id.tv_full_battery_voltage://充满固话电压
                showEditDialog((TextView) view, String.format("%.2f", fullVoltage), "V", false);
                break;
            case R.id.tv_standby_current://待机电流
                showEditDialog((TextView) view, String.format("%.2f", offsetCurrent), "A", false);
                break;
        }
    }


    private void showEditDialog(TextView v, String text, String unit, boolean isInt) {
        View dialogView = View.inflate(activity, R.layout.dialog_setting, null);
        TextView tv_title = dialogView.findViewById(R.id.tv_title);
        // The dialog title is copied from the first child of the tapped view's parent when that
        // child is a TextView, so each row must keep its label first; otherwise the title stays as
        // inflated.
        ViewParent parent = v.getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            View firstChild = group.getChildAt(0);
            if (firstChild instanceof TextView) {
                tv_title.setText(((TextView) firstChild).getText().toString());
            }
        }
        TextView tv_unit = dialogView.findViewById(R.id.tv_unit);
        tv_unit.setText(unit);

        EditText et_name = dialogView.findViewById(R.id.et_name);
        et_name.setText(text);
        // Integer mode allows up to 5 characters of digits only; decimal mode allows up to 10
        // characters and a decimal point.
        if (isInt) {
            et_name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
            et_name.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            et_name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
            et_name.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        AlertDialog alertDialog = new AlertDialog.Builder(activity).setView(dialogView).create();
        // Touches outside do not close it, so the dialog ends through the close button, a
        // successful OK, or the back key.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
        //点击取消弹窗消失
        dialogView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        //点击OK 保存信息
        TextView saveBtn = dialogView.findViewById(R.id.btn_save);
        saveBtn.setText("OK");
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String txt = et_name.getText().toString().trim();
                // Blank input, after trimming, does nothing and keeps the dialog open.
                if (!TextUtils.isEmpty(txt)) {
                    if (isInt) {
                        int value = Integer.parseInt(txt);
                        v.setText(value + " " + unit);
                    } else {
                        // A comma, as the locale may prefill, counts as the decimal point; text
                        // that is no number leaves the dialog open.
                        float value;
                        try {
                            value = Float.parseFloat(txt.replace(',', '.'));
                        } catch (NumberFormatException e) {
                            return;
                        }
                        // Shown rounded to two decimals while the field keeps the full float:
                        // entering 2.125 shows "2.13 A", but saving sends 2125.
                        v.setText(String.format("%.2f " + unit, value));
                        // Stores the value in the field matching the tapped view, which the save
                        // button then sends; an id not listed here leaves every field unchanged.
                        switch (v.getId()) {
                            case R.id.tv_charging_current://充电电流
                                chgCurrent = value;
                                break;
                            case R.id.tv_discharge_current://放电电流
                                dsgCurrent = value;
                                break;
                            case R.id.tv_full_battery_voltage://充满固话电压
                                fullVoltage = value;
                                break;
                            case R.id.tv_standby_current://待机电流
                                offsetCurrent = value;
                                break;
                        }
                    }
                    alertDialog.dismiss();
                }
            }
        });
    }
}
