/*
 * Connection screen with a single button whose label and action follow the Bluetooth manager's
 * state. While connected it reads as disconnect and disconnects. Otherwise it reads as connect and
 * opens BluetoothManagerActivity to find a device. Connection callbacks keep the label current
 * while the view exists.
 */
package ej.smart.battery.monitor.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import cn.wandersnail.ble.Device;

import ej.smart.battery.monitor.app.R;
import ej.smart.battery.monitor.app.activity.BluetoothManagerActivity;
import ej.smart.battery.monitor.app.util.BluetoothManager;
import ej.smart.battery.monitor.app.util.S;

public class Fragment3 extends BaseFragment implements BluetoothManager.BluetoothListener {

    public static Fragment newInstance() {
        return new Fragment3();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_3, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        BluetoothManager.getInstance().registerListener(this);
        // The label is set from the current state because the callbacks only report later changes.
        if(BluetoothManager.getInstance().isConnected()){
            S.setText(this,R.id.connect,getResources().getString(R.string.disconnect));
        }else {
            S.setText(this,R.id.connect,getResources().getString(R.string.connect));
        }
        //断开连接或搜索设备
        findViewById(R.id.connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The state is checked again at click time rather than read from the label, so the
                // action matches the real connection even if the label lags.
                if(BluetoothManager.getInstance().isConnected()){
                    BluetoothManager.getInstance().disconnect();
                }else {
                    BluetoothManagerActivity.startActivity(activity);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onViewCreated.
        BluetoothManager.getInstance().unregisterListener(this);
    }

    @Override
    public void onStartScan() {

    }

    @Override
    public void onStopScan() {

    }

    @Override
    public void onDeviceConnected(String address) {
        // Once a connection completes, the same button becomes the disconnect control.
        S.setText(this,R.id.connect,getResources().getString(R.string.disconnect));
    }

    @Override
    public void onDeviceConnecting(String address) {

    }

    @Override
    public void onDeviceDisconnecting(String address) {

    }

    @Override
    public void onScanBluetoothDevice(Device device) {

    }

    @Override
    public void onDeviceConnectFail(String address) {

    }

    @Override
    public void onDeviceDisconnected(String address) {
        // After a disconnect, whether from this button or otherwise, the button goes back to
        // offering connect.
        S.setText(this,R.id.connect,getResources().getString(R.string.connect));
    }

    @Override
    public void onBluetoothStateRefresh(int bluetoothState) {

    }

    @Override
    public void onDataReceived(byte[] data) {

    }

    @Override
    public void onSendSuccess(byte[] data) {

    }
}
