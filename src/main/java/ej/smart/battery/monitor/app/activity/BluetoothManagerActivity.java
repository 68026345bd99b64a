/*
 * Screen that scans for Bluetooth LE devices and lets the user connect to one whose name starts
 * with "ag", "ej" or "libatt", ignoring case. onCreate checks hardware support and requests
 * permissions, and only after a full grant does init wire the on/off row and pull-to-refresh and
 * register the screen as a BluetoothManager listener. From then on the manager's callbacks drive
 * everything: adapter state updates the switch and list, scan hits add rows, and connection events
 * set the address fields that the adapter reads when choosing each row's status text. When a
 * device connects, the screen finishes half a second later.
 */
package ej.smart.battery.monitor.app.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.wandersnail.ble.Device;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.RequestCallback;

import ej.smart.battery.monitor.app.R;
import ej.smart.battery.monitor.app.util.BluetoothManager;
import ej.smart.battery.monitor.app.util.DebugUtils;
import ej.smart.battery.monitor.app.util.L;
import ej.smart.battery.monitor.app.util.PrefUtils;
import ej.smart.battery.monitor.app.util.S;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BluetoothManagerActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, BluetoothManager.BluetoothListener, View.OnClickListener {
    private SwipeRefreshLayout swipeRefreshLayout;
    private SwitchCompat bluetoothSwitch;
    private MyAdapter mAdapter;
    /**
     * These three fields hold the address of the device being connected, being disconnected, or
     * that last failed to connect; null means none. Only one address per field is tracked, so a
     * new event replaces the previous one.
     */
    private String connectingDevice;
    private String disconnectingDevice;
    private String connectFailDevice;
    private View headerView;
    /**
     * 扫描设备排序
     */
    private Comparator<? super Device> rssiComparator = new Comparator<Device>() {
        @Override
        public int compare(Device o1, Device o2) {
            int rssi1 = BluetoothManager.getInstance().getDeviceRssi(o1.getAddress());
            int rssi2 = BluetoothManager.getInstance().getDeviceRssi(o2.getAddress());
            if (rssi1 > rssi2) {
                return -1;
            } else if (rssi2 > rssi1) {
                return 1;
            }
            return 0;
        }
    };

    /**
     * Last adapter state handled; -1 matches no BluetoothAdapter state, so the first callback
     * always counts as a change.
     */
    private int currentState = -1;
    /**
     * Main-thread handler used to delay finish after a connection.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, BluetoothManagerActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_manager);
        initView();

        mAdapter = new MyAdapter();
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setAdapter(mAdapter);

        // The header, which holds the switch and status text, is inflated without a parent and
        // attached as the adapter header so it scrolls with the list.
        headerView = LayoutInflater.from(activity).inflate(R.layout.layout_bluetooth_manager_header, null);
        bluetoothSwitch = headerView.findViewById(R.id.bluetoothSwitch);
        mAdapter.setHeaderView(headerView);
        // If either support check fails, only the status text and a toast are shown. No permission
        // request is made, so init never runs, the listener is never registered and the refresh
        // layout stays unset.
        if (!BluetoothManager.getInstance().canUseBluetooth()) {
            setTextStatus(getResources().getString(R.string.bluetooth_not_supported));
            showToast(getResources().getString(R.string.bluetooth_not_supported));
        } else if (!BluetoothManager.getInstance().canUseBluetoothLE(getApplicationContext())) {
            showToast(getResources().getString(R.string.ble_not_supported));
            setTextStatus(getResources().getString(R.string.ble_not_supported));
        } else {
            setTextStatus(getResources().getString(R.string.text_check_permission));

            List<String> permissionGroup = new ArrayList<>();

            // Bluetooth scan and connect permissions exist only from API 31, while both location
            // permissions are requested on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissionGroup.add(Manifest.permission.BLUETOOTH_SCAN);
                permissionGroup.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
            permissionGroup.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissionGroup.add(Manifest.permission.ACCESS_COARSE_LOCATION);

            // PermissionX shows an explanation dialog for denials it can still ask about and a
            // go-to-settings dialog for permanent denials; both cases are also written to the
            // debug file.
            PermissionX.init(activity)
                    .permissions(permissionGroup)
                    .onExplainRequestReason((scope, deniedList) -> {
                        scope.showRequestReasonDialog(deniedList, BluetoothManagerActivity.this.getString(R.string.app_name), "Confirm");
                        DebugUtils.writeToFile("onExplainReason:" + deniedList);
                    })
                    .onForwardToSettings((scope, deniedList) -> {
                        scope.showForwardToSettingsDialog(deniedList, BluetoothManagerActivity.this.getString(R.string.app_name), "Confirm");
                        DebugUtils.writeToFile("onForwardToSettings:" + deniedList);
                    })
                    .request(new RequestCallback() {
                        @Override
                        public void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList) {
                            // Only a full grant reaches init; a partial grant leaves the header
                            // saying permissions are being checked.
                            if (allGranted) {
                                init();
                            } else {
                                Toast.makeText(BluetoothManagerActivity.this, R.string.no_p, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        }
    }

    private void init() {
        // The whole switch row toggles based on the adapter's real state rather than the switch's
        // checked value, so a switch that is out of sync still does the right thing.
        headerView.findViewById(R.id.bluetoothSwitchView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BluetoothManager.getInstance().isBluetoothOpened()) {
                    BluetoothManager.getInstance().close();
                } else {
                    BluetoothManager.getInstance().open();
                }
            }
        });

        swipeRefreshLayout = findViewById(R.id.switchRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A successful scan start clears the list so that rows come back only from fresh
                // scan hits; if it fails, the spinner is stopped here and the old list stays.
                if (BluetoothManager.getInstance().startLeScan()) {
                    mAdapter.setNewData(null);
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
        BluetoothManager.getInstance().registerListener(this);
    }

    /**
     * Rebuilds the list from the manager's cached scan results, keeping only devices that pass
     * filter. Duplicates by address are dropped through Device.equals, and the rest are sorted
     * strongest first.
     */
    private void initAdapterData() {
        List<Device> deviceList = BluetoothManager.getInstance().getScanDeviceList();
        List<Device> preList = new ArrayList<>();
        if (S.isNotEmpty(deviceList)) {
            for (Device device : deviceList) {
                if (filter(device)) {
                    if (!preList.contains(device)) {
                        preList.add(device);
                    }
                }
            }
        }
        Collections.sort(preList, rssiComparator);
        mAdapter.setNewData(preList);
    }

    private void setTextStatus(String status) {
        S.setText(headerView, R.id.switch_status, status);
    }

    /**
     * The listener is detached while setting the value so a programmatic change cannot reach
     * onCheckedChanged and call open or close.
     */
    private void setSwitchStatus(boolean status) {
        bluetoothSwitch.setOnCheckedChangeListener(null);
        bluetoothSwitch.setChecked(status);
        bluetoothSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters so the manager stops calling back into a destroyed screen and its views.
        BluetoothManager.getInstance().unregisterListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // isPressed is true only for a user touch, giving a second guard against programmatic
        // changes.
        if (!compoundButton.isPressed()) {
            return;
        }
        if (isChecked) {
            BluetoothManager.getInstance().open();
        } else {
            BluetoothManager.getInstance().close();
        }
    }

    /**
     * Connection states only update the status text, while adapter states also drive the switch,
     * scan and list. The currentState check makes repeated identical callbacks text-only; for
     * example, a second STATE_ON does not clear the list or start another scan.
     */
    @Override
    public void onBluetoothStateRefresh(int state) {
        // The connection states (0 to 3) never overlap the adapter states (10 to 13).
        if (state == BluetoothAdapter.STATE_DISCONNECTED) {
            setTextStatus(getResources().getString(R.string.disconnected));
        } else if (state == BluetoothAdapter.STATE_CONNECTING) {
            setTextStatus(getResources().getString(R.string.connecting));
        } else if (state == BluetoothAdapter.STATE_CONNECTED) {
            setTextStatus(getResources().getString(R.string.connected));
        } else if (state == BluetoothAdapter.STATE_DISCONNECTING) {
            setTextStatus(getResources().getString(R.string.disconnecting));
        } else if (state == BluetoothAdapter.STATE_OFF) {
            // Turning Bluetooth off stops the spinner and the scan and empties the list, since the
            // scanned devices can no longer be reached.
            setTextStatus(getResources().getString(R.string.closed));
            if (currentState != state) {
                //关闭蓝牙
                swipeRefreshLayout.setRefreshing(false);
                setSwitchStatus(false);
                BluetoothManager.getInstance().stopLeScan();
                if (mAdapter.getData().size() > 0) {
                    mAdapter.setNewData(null);
                }
            }
        } else if (state == BluetoothAdapter.STATE_TURNING_ON) {
            setTextStatus(getResources().getString(R.string.turning_on));
            if (currentState != state) {
                setSwitchStatus(true);
            }
        } else if (state == BluetoothAdapter.STATE_ON) {
            setTextStatus(getResources().getString(R.string.opened));
            if (currentState != state) {
                //打开蓝牙
                setSwitchStatus(true);
                // Cached results are shown before the new scan starts; unlike pull-to-refresh,
                // this path does not clear the list when scanning begins.
                initAdapterData();
                BluetoothManager.getInstance().startLeScan();
            }
        } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
            setTextStatus(getResources().getString(R.string.turning_off));
            if (currentState != state) {
                setSwitchStatus(false);
            }
        }
        currentState = state;
    }

    @Override
    public void onStartScan() {
        // The spinner stays on until onStopScan or an adapter-off event clears it.
        swipeRefreshLayout.setRefreshing(true);
        showToast(getResources().getString(R.string.scanning));
    }

    @Override
    public void onStopScan() {
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onScanBluetoothDevice(Device device) {
        // contains compares by address, so repeat advertisements from a known device add no row,
        // and their new RSSI only shows when rows are next rebound. Each new device re-sorts the
        // whole list.
        if (filter(device)) {
            if (!mAdapter.getData().contains(device)) {
                mAdapter.getData().add(device);
                Collections.sort(mAdapter.getData(), rssiComparator);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Lowercases the name before the prefix test, so "AG01" and "Ej-x" both pass, while names
     * failing the emptiness check are rejected before lowercasing.
     */
    private boolean filter(Device device) {
        return S.isNotEmpty(device.getName()) && (device.getName().toLowerCase().startsWith("ag")
                || device.getName().toLowerCase().startsWith("ej")
                || device.getName().toLowerCase().startsWith("libatt"));
    }

    @Override
    public void onDeviceConnected(String address) {
        L.d("onDeviceConnected:" + address);
        // Clears any markers for this address so that convert falls through to its connected
        // branch, which relies on getConnectedAddress.
        if (address.equals(connectingDevice)) {
            connectingDevice = null;
        }
        if (address.equals(disconnectingDevice)) {
            disconnectingDevice = null;
        }
        mAdapter.notifyDataSetChanged();
        // The 500 ms delay leaves the updated row visible before the screen closes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 500);
    }

    @Override
    public void onDeviceDisconnected(String address) {
        L.d("onDeviceDisconnected:" + address);
        // connectFailDevice is left as it is here, so an earlier failure label survives a
        // disconnect.
        if (address.equals(connectingDevice)) {
            connectingDevice = null;
        }
        if (address.equals(disconnectingDevice)) {
            disconnectingDevice = null;
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDeviceConnecting(String address) {
        L.d("onDeviceConnecting:" + address);
        // Replaces any previous connecting address, so only one row shows "connecting".
        connectingDevice = address;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDeviceDisconnecting(String address) {
        L.d("onDeviceDisconnecting:" + address);
        disconnectingDevice = address;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDeviceConnectFail(String address) {
        L.d("onDeviceConnectFail:" + address);
        // Also clears the connecting marker; convert checks failure before connecting, so this row
        // shows the failure text.
        connectFailDevice = address;
        if (address.equals(connectingDevice)) {
            connectingDevice = null;
        }
        mAdapter.notifyDataSetChanged();
    }


    public class MyAdapter extends BaseQuickAdapter<Device, BaseViewHolder> {

        public MyAdapter() {
            super(R.layout.item_bluetooth_manager);
        }

        /**
         * Rows share one listener and find their device through the view tag set in convert.
         * Clicks on the already connected device are ignored. The failure marker must be cleared
         * before connecting, because convert ranks failure above connecting and would otherwise
         * keep showing the old failure.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Device device = (Device) view.getTag();
                if (!device.getAddress().equals(BluetoothManager.getInstance().getConnectedAddress())) {
                    connectingDevice = device.getAddress();
                    if (device.getAddress().equals(connectFailDevice)) {
                        connectFailDevice = null;
                    }
                    notifyDataSetChanged();
                    BluetoothManager.getInstance().connect(device);
                }
            }
        };

        @Override
        public void convert(BaseViewHolder baseViewHolder, Device bluetoothDevice) {
            String displayName = PrefUtils.getDisplayName(activity, bluetoothDevice.getAddress());

            if (TextUtils.isEmpty(displayName)) {
                if (TextUtils.isEmpty(bluetoothDevice.getName())) {
                    displayName = bluetoothDevice.getAddress();
                } else {
                    displayName = bluetoothDevice.getName();
                }
            }

            baseViewHolder.setText(R.id.name, displayName);

            baseViewHolder.setText(R.id.mac, bluetoothDevice.getAddress());
            // Shows the manager's current RSSI for the address, with the suffix "db" appended, for
            // example "-62db".
            baseViewHolder.setText(R.id.rssi, BluetoothManager.getInstance().getDeviceRssi(bluetoothDevice.getAddress()) + "db");
            if (bluetoothDevice.getAddress().equals(BluetoothManager.getInstance().getConnectedAddress())) {
                baseViewHolder.setText(R.id.bt_status, getResources().getString(R.string.connected));
            } else if (bluetoothDevice.getAddress().equals(connectFailDevice)) {
                baseViewHolder.setText(R.id.bt_status, getResources().getString(R.string.connect_fail));
            } else if (bluetoothDevice.getAddress().equals(connectingDevice)) {
                baseViewHolder.setText(R.id.bt_status, getResources().getString(R.string.connecting));
            } else if (bluetoothDevice.getAddress().equals(disconnectingDevice)) {
                baseViewHolder.setText(R.id.bt_status, getResources().getString(R.string.disconnecting));
            } else {
                baseViewHolder.setText(R.id.bt_status, "");
            }
            // The tag carries the bound device to the shared click listener, and it must be reset
            // on every bind because row views are recycled.
            baseViewHolder.getView(R.id.itemMain).setTag(bluetoothDevice);
            baseViewHolder.getView(R.id.itemMain).setOnClickListener(clickListener);

            // Effectively final copy of the name so the anonymous listener below can capture it.
            String finalName = displayName;
            // Tapping the name opens a rename dialog prefilled with the current display name.
            // Saving stores the trimmed text under the device address and rebinds the rows. Saving
            // an empty name makes convert fall back to the advertised name or the address.
            baseViewHolder.getView(R.id.name).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View view = View.inflate(activity, R.layout.dialog_rename, null);
                    EditText et_name = view.findViewById(R.id.et_name);
                    et_name.setText(finalName);
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setView(view).create();
                    // Outside touches are ignored, so only the close and save buttons dismiss the
                    // dialog.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();

                    view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    view.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PrefUtils.setDisplayName(activity, bluetoothDevice.getAddress(), et_name.getText().toString().trim());
                            notifyDataSetChanged();
                            dialog.dismiss();
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onDataReceived(byte[] bytes) {
        //收到蓝牙数据
    }

    @Override
    public void onSendSuccess(byte[] bytes) {

    }

    @Override
    public void onClick(View v) {
    }

    private void initView() {

    }
}
