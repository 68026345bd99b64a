/*
 * Keeps a single BLE link to a battery monitor through the EasyBLE library as a process-wide
 * singleton: it scans and collects devices, connects, checks for the required GATT
 * characteristics, enables notifications and then polls the device every two seconds with a fixed
 * request frame. Incoming notifications are moved to the main thread. They are either reassembled
 * byte by byte into frames whose fields fill one shared BatteryData object, or, while an upgrade
 * runs, decrypted and turned into upgrade callbacks. Three listener lists receive scan,
 * connection, adapter-state, data and upgrade events, most of them posted to the main thread.
 * prepareUpgrade and stopUpgrade switch between the two receive modes, and release tears
 * everything down so the next getInstance call builds a fresh manager.
 */
package ej.smart.battery.monitor.app.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import cn.wandersnail.ble.Connection;
import cn.wandersnail.ble.ConnectionConfiguration;
import cn.wandersnail.ble.Device;
import cn.wandersnail.ble.EasyBLE;
import cn.wandersnail.ble.EventObserver;
import cn.wandersnail.ble.Request;
import cn.wandersnail.ble.RequestBuilder;
import cn.wandersnail.ble.RequestBuilderFactory;
import cn.wandersnail.ble.WriteCharacteristicBuilder;
import cn.wandersnail.ble.WriteOptions;
import cn.wandersnail.ble.callback.MtuChangeCallback;
import cn.wandersnail.ble.callback.NotificationChangeCallback;
import cn.wandersnail.ble.callback.ScanListener;
import cn.wandersnail.commons.observer.Observe;
import cn.wandersnail.commons.poster.RunOn;
import cn.wandersnail.commons.poster.Tag;
import cn.wandersnail.commons.poster.ThreadMode;
import cn.wandersnail.commons.util.StringUtils;

import ej.smart.battery.monitor.app.bean.BatteryData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 蓝牙操作管理类
 */
public final class BluetoothManager implements EventObserver {

    /**
     * 获取数据
     */
    public static final String GET_DATA_HEX = "CBA5D000FDC077";
    /**
     * Period in milliseconds for posting the adapter state to listeners.
     */
    private static final long REFRESH_STATE_PERIOD = 500L;
    /**
     * Period in milliseconds between data requests; the first request goes out as soon as the
     * timer starts.
     */
    private static final long GET_DATA_PERIOD = 2000L;
    /**
     * Notify and write use the same service UUID, so both service lookups in
     * onConnectionStateChanged resolve to one service and only the characteristic UUIDs differ.
     */
    private static final UUID NOTIFY_SERVICE_UUID = UUID.fromString("00008000-0000-1000-8000-57616c6b697a");
    private static final UUID NOTIFY_UUID = UUID.fromString("00008002-0000-1000-8000-57616c6b697a");
    private static final UUID WRITE_SERVICE_UUID = UUID.fromString("00008000-0000-1000-8000-57616c6b697a");
    private static final UUID WRITE_UUID = UUID.fromString("00008001-0000-1000-8000-57616c6b697a");
    /**
     * Volatile and cleared by release, so getInstance creates a new manager after a release.
     */
    private static volatile BluetoothManager bluetoothManager = null;
    /**
     * Filled from bytes 2 to 5 of a decrypted prepare reply during an upgrade; getToken hands out
     * this array itself, so later prepare replies overwrite what callers hold.
     */
    private byte[] token = new byte[4];
    private BluetoothAdapter bluetoothAdapter;
    /**
     * A device is added only if it is not already in the list, and its RSSI is recorded once at
     * that moment.
     */
    private final List<Device> scanDeviceList = new ArrayList<>();//扫描到的设备
    private final HashMap<String, Integer> deviceRssiMap = new HashMap<>();//设备的蓝牙信号
    /**
     * Collects the bytes of the frame being reassembled across notifications; it is cleared on a
     * bad header, a completed frame, an overrun or a new connection.
     */
    private List<Byte> recv = new ArrayList<>();
    /**
     * Payload length read from byte 3 of the current frame; a whole frame is this value plus seven
     * bytes of header, command, length, checksum and end marker.
     */
    private int frameLength;
    private List<BluetoothDataListener> dataListeners = new ArrayList<>();
    private List<BluetoothListener> listeners = new ArrayList<>();
    private List<BluetoothUpgradeListener> upgradeListeners = new ArrayList<>();
    /**
     * Created in the constructor only when an adapter exists; dataTimer below is non-null exactly
     * while polling runs.
     */
    private Timer stateTimer;
    private Timer dataTimer;
    private String connectedDeviceAddress;
    private boolean isScanning = false;
    private Handler mainThreadHandler;
    private Connection connection;

    /**
     * Scan callbacks from EasyBLE that keep isScanning and the device list in step with the
     * library's scan.
     */
    private ScanListener scanListener = new ScanListener() {
        @Override
        public void onScanStart() {
            isScanning = true;
            // Results from an earlier scan are dropped, so each scan list starts empty.
            scanDeviceList.clear();
            deviceRssiMap.clear();
            notifyScanStart();
            //扫描开始，将已经连接的设备取出来
            for (Connection connection : EasyBLE.getInstance().getConnections()) {
                // Goes through newDevice, so a connected device that also appears in scan results
                // is listed only once.
                newDevice(connection.getDevice());
            }
        }

        @Override
        public void onScanStop() {
            isScanning = false;
            notifyScanStop();
        }

        @Override
        public void onScanResult(Device device, boolean isConnectedBySys) {
            newDevice(device);
        }

        @Override
        public void onScanError(int errorCode, String errorMsg) {
            // Scan errors leave isScanning unchanged.
            L.d(errorMsg);
        }
    };
    /**
     * One instance updated in place by every decoded frame and handed to every data listener, so
     * listeners keep seeing later frames through the same object.
     */
    private BatteryData batteryData = new BatteryData();

    /**
     * Private; instances come only from getInstance. Without a Bluetooth adapter no scan listener,
     * observer or state timer is set up, so this manager then receives no library events.
     */
    private BluetoothManager() {
        // Used to move callbacks and listener notifications onto the main thread.
        mainThreadHandler = new Handler(Looper.getMainLooper());
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            EasyBLE.getInstance().addScanListener(scanListener);
            startListerStateTimer();
            //注册事件观察者
            EasyBLE.getInstance().registerObserver(this);
        }
    }

    public String getConnectedAddress() {
        return connectedDeviceAddress;
    }

    /**
     * This and the other notify methods that use mainThreadHandler post the loop, so listeners run
     * on the main thread whichever thread raised the event.
     */
    private void notifyDataReceived(final byte[] value) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BluetoothListener listener : listeners) {
                    listener.onDataReceived(value);
                }
            }
        });
    }

    private void notifySendSuccess(final byte[] value) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BluetoothListener listener : listeners) {
                    listener.onSendSuccess(value);
                }
            }
        });
    }

    private void notifyDeviceConnectFail(final String address) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BluetoothListener listener : listeners) {
                    listener.onDeviceConnectFail(address);
                }
            }
        });
    }

    private void notifyDeviceDisconnecting(final String address) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BluetoothListener listener : listeners) {
                    listener.onDeviceDisconnecting(address);
                }
            }
        });
    }

    /**
     * Calls listeners directly instead of posting; its caller here is the main-thread connection
     * observer.
     */
    private void notifyDeviceConnecting(final String address) {
        for (BluetoothListener listener : listeners) {
            listener.onDeviceConnecting(address);
        }
    }

    /**
     * Upgrade listeners are told of the disconnect as well as the general listeners.
     */
    private void notifyDeviceDisconnected(final String address) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BluetoothListener listener : listeners) {
                    listener.onDeviceDisconnected(address);
                }
                for (BluetoothUpgradeListener listener : upgradeListeners) {
                    listener.onDisconnected(address);
                }
            }
        });
    }

    private void notifyDeviceConnected(final String address) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BluetoothListener listener : listeners) {
                    listener.onDeviceConnected(address);
                }
            }
        });
    }

    /**
     * The posted object is the shared batteryData instance; this loop and receiveData, when fed by
     * onCharacteristicChanged, both run on the main thread.
     */
    private void notifyDataChanged(final BatteryData batteryData) {
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BluetoothDataListener listener : dataListeners) {
                    listener.notifyData(batteryData);
                }
            }
        });
    }

    public BatteryData getBatteryData() {
        return batteryData;
    }

    /**
     * Disconnects every EasyBLE connection, not only the one stored in connection.
     */
    public void disconnect() {
        EasyBLE.getInstance().disconnectAllConnections();
    }

    /**
     * Drops existing connections and stops a running scan before connecting; the outcome arrives
     * later through onConnectionStateChanged, not from this method.
     */
    public void connect(final Device device) {
        L.d("connect:" + device.getAddress());
        disconnect();
        L.d("step 1:尝试连接================");
        if (isScanning) {
            stopLeScan();
        }
        ConnectionConfiguration configuration = new ConnectionConfiguration();
        // The attempt gives up after 8000 ms, and each queued request after 1000 ms; reconnecting
        // after a drop is left to the library.
        configuration.setConnectTimeoutMillis(8000);
        configuration.setRequestTimeoutMillis(1000);
        configuration.setAutoReconnect(true);
        //连接设备
        connection = EasyBLE.getInstance().connect(device, configuration);
    }

    /**
     * 连接状态变化的回调
     */
    @Observe
    @Tag("onConnectionStateChanged")
    @RunOn(ThreadMode.MAIN)
    @Override
    public void onConnectionStateChanged(final Device device) {
        Log.d("EasyBLE", "主线程：" + (Looper.getMainLooper() == Looper.myLooper()) + ", 连接状态：" + device.getConnectionState());
        switch (device.getConnectionState()) {
            //正在连接设备
            case CONNECTING:
                // Delivered without posting, since this observer is marked to run on the main
                // thread.
                notifyDeviceConnecting(device.getAddress());
                break;
            //设备已经连接到手机
            case CONNECTED:
                // A new link starts with an empty frame buffer so bytes left from an earlier
                // connection cannot merge into the first new frame.
                recv.clear();
                frameLength = 0;
                break;
            //已经和设备成功交互，可以进行读写操作
            case SERVICE_DISCOVERED:
                // Each required service and characteristic is checked in turn; the first one
                // missing reports a connect failure and ends setup, while the link itself stays
                // open.
                if (connection.getGatt() == null) {
                    connectFail(device.getAddress());
                    return;
                }
                BluetoothGattService writeService = connection.getGatt().getService(WRITE_SERVICE_UUID);
                if (writeService == null) {
                    connectFail(device.getAddress());
                    return;
                }
                BluetoothGattCharacteristic characteristic = writeService.getCharacteristic(WRITE_UUID);
                if (characteristic == null) {
                    connectFail(device.getAddress());
                    return;
                }
                BluetoothGatt gatt = connection.getGatt();
                BluetoothGattService notifyService = gatt.getService(NOTIFY_SERVICE_UUID);
                if (notifyService == null) {
                    connectFail(device.getAddress());
                    return;
                }
                BluetoothGattCharacteristic notifyCharacteristic = notifyService.getCharacteristic(NOTIFY_UUID);
                if (notifyCharacteristic == null) {
                    connectFail(device.getAddress());
                    return;
                }

                // Enables notifications on the notify characteristic. Only after the library
                // reports this does polling start and the address get recorded, so isConnected can
                // already be true while connectedDeviceAddress is still null.
                RequestBuilder<NotificationChangeCallback> setNotificationBuilder = new RequestBuilderFactory().getSetNotificationBuilder(NOTIFY_SERVICE_UUID, NOTIFY_UUID, true);
                setNotificationBuilder.setCallback(new NotificationChangeCallback() {
                    @Override
                    public void onNotificationChanged(Request request, boolean isEnabled) {
                        // startDataTimer ignores the call when a timer already runs, so repeated
                        // callbacks do not stack timers.
                        startDataTimer();
                        notifyDeviceConnected(connectedDeviceAddress = device.getAddress());
                    }

                    @Override
                    public void onRequestFailed(Request request, int failType, Object value) {
                        // A failed notification setup is reported the same way as a missing
                        // characteristic.
                        connectFail(device.getAddress());
                    }
                });
                Request setNotificationRequest = setNotificationBuilder
                        .build();
                setNotificationRequest.execute(connection);

                // Requests an MTU of 503; send splits writes into getMtu() - 3 byte packets, so
                // the agreed value sets the packet size, and a failed request is ignored.
                Request mtuRequest = new RequestBuilderFactory().getChangeMtuBuilder(503).setCallback(new MtuChangeCallback() {
                    @Override
                    public void onMtuChanged(Request request, int mtu) {
                        Log.d("EasyBLE", "MTU修改成功，新值：" + mtu);
                    }

                    @Override
                    public void onRequestFailed(Request request, int failType, Object value) {
                    }
                }).build();
                connection.execute(mtuRequest);
                break;
            //连接断开
            case DISCONNECTED:
                // Clearing the address marks the link as no longer ready; registerDataListener
                // consults it before pushing current data.
                connectedDeviceAddress = null;
                stopDataTimer();
                notifyDeviceDisconnected(device.getAddress());
                break;
        }
    }

    /**
     * 收到数据的回调
     */
    @Override
    public void onCharacteristicChanged(final Device sender, final UUID service, UUID characteristic, final byte[] value) {
        // Posted so the frame buffer and frameLength change on the main thread, the same thread as
        // the CONNECTED reset.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                receiveData(value);
            }
        });
    }

    /**
     * 数据发送结果的回调
     */
    @Override
    public void onCharacteristicWrite(Request request, byte[] value) {
        Log.d("EasyBLE", "主线程：" + (Looper.getMainLooper() == Looper.myLooper()) + ", 成功写入：" + StringUtils.toHex(value, " "));
        // Forwards the written bytes to listeners on the main thread; this, not the return value
        // of send, confirms that a write completed.
        notifySendSuccess(value);
    }

    /**
     * Null input is dropped. While isUpgrade is set each notification is decrypted as one whole
     * upgrade message; otherwise its bytes are fed one by one into the frame parser, so a frame
     * may span several notifications and one notification may finish one frame and begin the next.
     */
    public void receiveData(byte[] value) {
        if (value == null) {
            return;
        }
        String hex = TransUtils.bytes2hex(value);
        DebugUtils.writeToFile("recv:" + hex);
        //是升级数据
        if (isUpgrade) {
            byte[] upgradeData = AES.decrypt(value);
            // A null decrypt result drops the notification without any callback.
            if(upgradeData == null){
                return;
            }
            System.out.println("upgradeData:" + TransUtils.bytes2hex(upgradeData));
            //准备校验
            if (upgradeData[0] == (byte) 0xFC) {
                if (upgradeData[1] == 0x00) {//准备指令
                    // The token is bytes 2 to 5 and the device type bytes 8 to 9; both go to
                    // listeners as hex strings, and the token also stays in this.token.
                    token[0] = upgradeData[2];
                    token[1] = upgradeData[3];
                    token[2] = upgradeData[4];
                    token[3] = upgradeData[5];
                    byte[] type = {upgradeData[8], upgradeData[9]};
                    for(BluetoothUpgradeListener listener:upgradeListeners){
                        if(null!=listener) {
                            listener.onPrepare(TransUtils.bytes2hex(token),TransUtils.bytes2hex(type));
                        }
                    }
                }
            } else if (upgradeData[0] == (byte) 0xBF) {
                //准备信息
                if (upgradeData[1] == 0x00) {
                    String msg = null;
                    // Only status codes 1, 2 and 3 produce an onFailed message; any other code, 0
                    // included, leaves msg null and no listener is called.
                    switch (upgradeData[2]) {
                        case 1:
                            msg = "Device preparation failed!";
                            break;
                        case 2:
                            msg = "Device type mismatch!";
                            break;
                        case 3:
                            msg = "File length error!";
                            break;
                    }
                    if (!TextUtils.isEmpty(msg)) {
                        for(BluetoothUpgradeListener listener:upgradeListeners){
                            if(null!=listener) {
                                listener.onFailed(msg);
                            }
                        }
                    }
                } else if(upgradeData[1] == 0x02){
                    // Bytes 2 and 3 are padded with two zero bytes and read as one base-16 number,
                    // so 0x01 0x2C gives the hex string 0000012c and a progress of 300.
                    byte[] progress = {0,0,upgradeData[2],upgradeData[3]};
                    for(BluetoothUpgradeListener listener:upgradeListeners){
                        if(null!=listener) {
                            listener.onProgress(Integer.parseInt(TransUtils.bytes2hex(progress), 16));
                        }
                    }
                }
            }
        } else {
            for (byte b : value) {
                recv.add(b);
                // 包头[0]	指令[1]-[2]	长度[3]	数据[4, n]	校验[n+1]-[n+2]	结束[n+3]
                if (recv.size() == 1) {
                    //判断包头
                    if (recv.get(0) != (byte) 0xDD) {
                        // Any first byte other than 0xDD is discarded at once, so the parser looks
                        // for a new header on the next byte.
                        recv.clear();
                    }
                } else if (recv.size() == 4) {//获取有效数据长度
                    // Masked to 0..255 so a length byte of 0xB0 reads as 176, not a negative
                    // number. A frame is complete when its last byte is 0x77 and its size equals
                    // this length plus 7; a length of 41 gives a 48-byte frame.
                    frameLength = recv.get(3) & 0xFF;
                } else {
                    //结束符
                    if (recv.get(recv.size() - 1) == (byte) 0x77
                            //净数据长度等于接收的数据长度
                            && frameLength == recv.size() - 7) {
                        //指令
                        if (recv.get(1) == (byte) 0xD0
                                && recv.get(2) == (byte) 0x00
                                && recv.size() >= 48) {
                            // Only frames with command bytes D0 00 and at least 48 bytes are
                            // decoded. Fields are read at fixed offsets from index 4, and
                            // four-byte readings are divided by 1000, so a raw 52000 becomes 52.0.
                            batteryData.setId(recv.get(4) & 0xFF);//id
                            byte[] bytes1 = {recv.get(5), recv.get(6), recv.get(7), recv.get(8)};
                            batteryData.setTotalVoltage(TransUtils.bytes2int(bytes1) / 1000f);//总电压
                            byte[] bytes2 = {recv.get(9), recv.get(10), recv.get(11), recv.get(12)};
                            batteryData.setFullCapacity(TransUtils.bytes2int(bytes2) / 1000f);//满充容量
                            byte[] bytes3 = {recv.get(13), recv.get(14), recv.get(15), recv.get(16)};
                            batteryData.setInCurrent(TransUtils.bytes2int(bytes3) / 1000f);//输入电流
                            byte[] bytes4 = {recv.get(17), recv.get(18), recv.get(19), recv.get(20)};
                            batteryData.setOutCurrent(TransUtils.bytes2int(bytes4) / 1000f);//输出电流
                            byte[] bytes5 = {recv.get(21), recv.get(22)};
                            batteryData.setPower(TransUtils.bytes2short(bytes5));//输出功率
                            byte[] bytes6 = {recv.get(23), recv.get(24)};
                            // Raw value minus 2731, then divided by 10, so a raw 2981 gives 25.0.
                            batteryData.setTemperature((TransUtils.bytes2short(bytes6) - 2731) / 10f);//环境温度
                            byte[] bytes7 = {recv.get(25), recv.get(26)};
                            batteryData.setCycleCount(TransUtils.bytes2short(bytes7));//循环次数
                            byte[] bytes8 = {recv.get(27), recv.get(28), recv.get(29), recv.get(30)};
                            batteryData.setFullVoltage((TransUtils.bytes2int(bytes8) / 1000f));//充电过压保护电压
                            byte[] bytes9 = {recv.get(31), recv.get(32), recv.get(33), recv.get(34)};
                            batteryData.setUnderVoltage((TransUtils.bytes2int(bytes9) / 1000f));//放电低压保护电压
                            byte[] bytes10 = {recv.get(35), recv.get(36)};
                            batteryData.setFullProtectDelay(TransUtils.bytes2short(bytes10));//充电过压保护延时
                            byte[] bytes11 = {recv.get(37), recv.get(38)};
                            batteryData.setUnderProtectDelay(TransUtils.bytes2short(bytes11));//放电低压保护延时
                            batteryData.setSoc(recv.get(39) & 0xFF);//剩余容量百分比SOC
                            byte[] bytes12 = {recv.get(40), recv.get(41), recv.get(42), recv.get(43)};
                            batteryData.setRemainCapacity(TransUtils.bytes2int(bytes12) / 1000f);//剩余实际容量
                            byte[] bytes13 = {recv.get(44), recv.get(45), recv.get(46), recv.get(47)};
                            batteryData.setRemainTime(TransUtils.bytes2int(bytes13));//剩余时间
                            // Listeners receive the same updated object each time.
                            notifyDataChanged(batteryData);
                        }
                        // Every complete frame, decoded or not, is dropped so the next byte must
                        // be a new header.
                        recv.clear();
                    } else if (recv.size() - 7 > frameLength) {
                        // Once the buffer holds more bytes than the announced length plus framing
                        // without a matching end marker, the frame is abandoned and the parser
                        // waits for the next 0xDD.
                        recv.clear();
                    }
                }
            }
        }
    }

    /**
     * Queues one write of data to the write characteristic, encrypting it first when isEncrypt is
     * set. True means the request was handed to the connection, not that the device received it;
     * with no live link nothing is queued and false is returned.
     */
    public boolean send(byte[] data, boolean isEncrypt) {
        if (!isConnected()) {
            return false;
        }
        Log.d("EasyBLE", "开始写入");
        //构建写特征值的请求对象
        WriteCharacteristicBuilder writeCharacteristicBuilder = new RequestBuilderFactory().getWriteCharacteristicBuilder(WRITE_SERVICE_UUID, WRITE_UUID, isEncrypt ? AES.encrypt(data) : data);
        // Write-without-response is used only when the characteristic supports it.
        int writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
        //如果特征值不支持写入无回应的类型，则修改写入类型
        if (!connection.hasProperty(WRITE_SERVICE_UUID, WRITE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) {
            writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        }
        //为请求设置自定义配置
        WriteOptions options = new WriteOptions.Builder()
                //每发一包数据等待的时长，单位毫秒
                .setPackageWriteDelayMillis(5)
                //请求之间的写入延时，单位毫秒
                .setRequestWriteDelayMillis(10)
                //设置长数据的分包发送时每一包数据的大小
                .setPackageSize(connection.getMtu() - 3)
                //是否等待写入结果的回调
                .setWaitWriteResult(true)
                //设置写入类型
                .setWriteType(writeType)
                .build();
        // Packets are getMtu() - 3 bytes because each ATT write spends 3 bytes on its header; with
        // the requested MTU of 503 that is 500-byte packets.
        writeCharacteristicBuilder.setWriteOptions(options);
        //生成实际请求
        Request writeRequest = writeCharacteristicBuilder.build();
        //执行请求
        writeRequest.execute(connection);
        // The logged bytes are the ones passed in, before any encryption.
        DebugUtils.writeToFile("send:" + bytesToHexString(data));
        return true;
    }

    /**
     * Sends without encryption.
     */
    public boolean send(byte[] data) {
        return send(data,false);
    }

    /**
     * Reads the live device state of the connection made by the last connect call; false before
     * any connect.
     */
    public boolean isConnected() {
        if (connection == null) {
            return false;
        }
        return connection.getDevice().isConnected();
    }

    /**
     * Ignores null and duplicates. A newly added listener is sent the current batteryData once, on
     * the main thread, when the connected-address check passes, so it need not wait for the next
     * poll.
     */
    public void registerDataListener(final BluetoothDataListener bluetoothDataListener) {
        if (bluetoothDataListener != null) {
            if (!dataListeners.contains(bluetoothDataListener)) {
                dataListeners.add(bluetoothDataListener);
                if (S.isNotEmpty(getConnectedAddress())) {
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            bluetoothDataListener.notifyData(batteryData);
                        }
                    });
                }
            }
        }
    }

    private void checkDataListener() {
        L.d("dataListeners:" + dataListeners.size());
        L.d("getConnectedAddress:" + getConnectedAddress());
        if (S.isNotEmpty(dataListeners) && S.isNotEmpty(getConnectedAddress())) {
            startDataTimer();
        } else {
            stopDataTimer();
        }
    }

    /**
     * A cancelled Timer cannot be rescheduled, so the field is nulled to let startDataTimer build
     * a new one.
     */
    private void stopDataTimer() {
        if (dataTimer != null) {
            L.d("stopDataTimer...");
            dataTimer.cancel();
            dataTimer = null;
        }
    }

    /**
     * Does nothing when a timer already runs. The task runs on the Timer's own thread, so send is
     * called off the main thread every 2000 ms, the first time immediately.
     */
    private void startDataTimer() {
        if (dataTimer == null) {
            L.d("startDataTimer...");
            dataTimer = new Timer();
            dataTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    refreshDataNow();
                }
            }, 0, GET_DATA_PERIOD);
        }
    }

    /**
     * Sends the fixed GET_DATA_HEX request unencrypted; any reply comes back through receiveData.
     * With no live link send returns false and nothing goes out.
     */
    public void refreshDataNow() {
        send(hexStringToBytes(GET_DATA_HEX));
    }

    /**
     * Removing a data listener does not change the polling timer.
     */
    public void unregisterDataListener(BluetoothDataListener bluetoothDataListener) {
        if (bluetoothDataListener != null) {
            dataListeners.remove(bluetoothDataListener);
            L.d("dataListeners:" + dataListeners.size());
        }
    }

    /**
     * Ignores null and duplicates. A listener added during a scan gets onStartScan on the main
     * thread so it matches the current scan state.
     */
    public void registerListener(final BluetoothListener bluetoothListener) {
        if (bluetoothListener != null) {
            if (!listeners.contains(bluetoothListener)) {
                listeners.add(bluetoothListener);
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isScanning) {
                            bluetoothListener.onStartScan();
                        }
                    }
                });
                L.d("listeners:" + listeners.size());
            }
        }
    }

    public void unregisterListener(BluetoothListener bluetoothListener) {
        if (bluetoothListener != null) {
            listeners.remove(bluetoothListener);
            L.d("listeners:" + listeners.size());
        }
    }

    /**
     * Ignores null and duplicates.
     */
    public void registerUpgradeListener(BluetoothUpgradeListener bluetoothUpgradeListener) {
        if (bluetoothUpgradeListener != null) {
            if (!upgradeListeners.contains(bluetoothUpgradeListener)) {
                upgradeListeners.add(bluetoothUpgradeListener);
            }
        }
    }

    public void unregisterUpgradeListener(BluetoothUpgradeListener bluetoothUpgradeListener) {
        if (bluetoothUpgradeListener != null) {
            upgradeListeners.remove(bluetoothUpgradeListener);
        }
    }

    /**
     * Only reports the failure to listeners; the connection itself is not closed here.
     */
    private void connectFail(String address) {
        notifyDeviceConnectFail(address);
    }

    /**
     * Stops both timers, detaches this instance from EasyBLE and releases the library, then clears
     * the singleton so the next getInstance call constructs a new manager.
     */
    public void release() {
        if (stateTimer != null) {
            stateTimer.cancel();
            stateTimer = null;
        }
        //停止数据获取
        stopDataTimer();
        //注销通知观察者
        EasyBLE.getInstance().unregisterObserver(this);
        EasyBLE.getInstance().removeScanListener(scanListener);
        //所有蓝牙连接对象断开，释放资源
        EasyBLE.getInstance().release();
        bluetoothManager = null;
    }

    /**
     * Runs every 500 ms until release. The timer thread only posts, so onBluetoothStateRefresh
     * runs on the main thread on each tick, whether or not the state changed.
     */
    private void startListerStateTimer() {
        stateTimer = new Timer();
        stateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (null != bluetoothAdapter) {
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyState(bluetoothAdapter.getState());
                        }
                    });
                }
            }
        }, 0, REFRESH_STATE_PERIOD);
    }

    private void notifyState(int state) {
        for (BluetoothListener listener : listeners) {
            listener.onBluetoothStateRefresh(state);
        }
    }

    /**
     * 获取singleton，因为在{@link BluetoothManager#release()} 中把bluetoothManager设置为null了，所以此处生成的singleton是新对象
     */
    public static BluetoothManager getInstance() {
        // Creation happens under the class lock, so concurrent first calls get one instance.
        synchronized (BluetoothManager.class) {
            if (bluetoothManager == null) {
                bluetoothManager = new BluetoothManager();
            }
            return bluetoothManager;
        }
    }

    /**
     * True only when the device has a Bluetooth adapter, which is also the case in which the
     * constructor wired up EasyBLE.
     */
    public boolean canUseBluetooth() {
        return bluetoothAdapter != null;
    }

    public boolean canUseBluetoothLE(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Requires an adapter, an initialised EasyBLE and Bluetooth switched on.
     */
    public boolean isBluetoothOpened() {
        return canUseBluetooth() && EasyBLE.getInstance().isInitialized() && EasyBLE.getInstance().isBluetoothOn();
    }

    /**
     * Turns the system adapter off; bluetoothAdapter is not checked here, so an adapter is assumed
     * to exist.
     */
    public void close() {
        L.d("close...");
        bluetoothAdapter.disable();
    }

    /**
     * Notifies listeners and clears isScanning itself rather than waiting for onScanStop.
     */
    public void stopLeScan() {
        if (canUseBluetooth()) {
            L.d("stopScan...");
            EasyBLE.getInstance().stopScan();
            notifyScanStop();
            isScanning = false;
        }
    }

    private void notifyScanStop() {
        for (BluetoothListener listener : listeners) {
            listener.onStopScan();
        }
    }

    private void notifyDeviceAdded(Device device) {
        for (BluetoothListener listener : listeners) {
            listener.onScanBluetoothDevice(device);
        }
    }

    /**
     * Duplicates are found with List.contains, so a device seen again keeps its first RSSI and
     * does not trigger another onScanBluetoothDevice.
     */
    private void newDevice(Device device) {
        if (!scanDeviceList.contains(device)) {
            L.d("onNewDevice:" + device.getName());
            scanDeviceList.add(device);
            deviceRssiMap.put(device.getAddress(), device.getRssi());
            notifyDeviceAdded(device);
        }
    }

    /**
     * Returns 0 for an address not seen since the current scan started, because the map is cleared
     * at each scan start.
     */
    public int getDeviceRssi(String address) {
        Integer rssi = deviceRssiMap.get(address);
        return rssi == null ? 0 : rssi;
    }

    /**
     * Returns the live list itself, which the next scan start clears and later scan results
     * extend.
     */
    public List<Device> getScanDeviceList() {
        return scanDeviceList;
    }

    /**
     * isScanning is set before the library reports onScanStart, so a second call in between does
     * not restart the scan; any earlier scan is stopped quietly first. The result tells whether a
     * scan is now marked as running, and it is the current flag when Bluetooth is off.
     */
    public boolean startLeScan() {
        if (isBluetoothOpened()) {
            if (!isScanning) {
                L.d("startScan...");
                if (EasyBLE.getInstance().isInitialized()) {
                    isScanning = true;
                    EasyBLE.getInstance().stopScanQuietly();
                    EasyBLE.getInstance().startScan();
                }
            }
        }
        return isScanning;
    }

    private void notifyScanStart() {
        for (BluetoothListener listener : listeners) {
            listener.onStartScan();
        }
    }

    /**
     * Asks the adapter to turn on only when one exists and Bluetooth is not already usable.
     */
    public void open() {
        if (canUseBluetooth() && !isBluetoothOpened()) {
            L.d("open...");
            bluetoothAdapter.enable();
        }
    }

    /**
     * 字节转十六进
     */
    public static String bytesToHexString(byte[] data) {
        // Null or empty input gives null, not an empty string. Each byte is masked to 0..255 and
        // padded to two lowercase digits, so {0x0A, (byte) 0xFF} becomes "0aff".
        if (data == null || data.length <= 0) {
            return null;
        }
        String stmp;
        StringBuilder sb = new StringBuilder("");
        for (byte aData : data) {
            stmp = Integer.toHexString(aData & 0xFF);
            sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
        }
        return sb.toString();
    }

    /**
     * @return 将十六进制转换为字节数组
     */
    public static byte[] hexStringToBytes(String hexString) {
        // Null or empty input gives null. Upper-casing lets lowercase digits map through
        // charToByte; each pair forms one byte, high digit first, so "1a2B" becomes {0x1A, 0x2B},
        // and an odd trailing digit is dropped.
        if (hexString == null || hexString.equals(""))
            return null;
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    /**
     * Gives a digit's value 0..15 from its position in the table; input is expected to hold only
     * hex digits.
     */
    private static byte charToByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /**
     * Stops polling and switches receiveData to upgrade mode even when disconnected; the 16-byte
     * prepare command, 0x03 0x00 followed by zeros, is sent encrypted only over a live link. An FC
     * 00 reply is then handled in receiveData by saving the token and calling onPrepare.
     */
    public void prepareUpgrade(){
        stopDataTimer();
        isUpgrade = true;
        if(!isConnected()){
            return;
        }
        byte[] cmd = new byte[16];
        cmd[0] = 0x03;
        cmd[1] = 0x00;
        send(cmd,true);
    }

    /**
     * Returns receiveData to frame parsing; polling restarts here only while connected, otherwise
     * at the next successful notification setup.
     */
    public void stopUpgrade(){
        isUpgrade = false;
        if(!isConnected()){
            return;
        }
        startDataTimer();
    }

    public byte[] getToken() {
        return token;
    }

    /**
     * Selects the branch in receiveData; only prepareUpgrade sets it and only stopUpgrade clears
     * it, so a disconnect leaves upgrade mode on.
     */
    private boolean isUpgrade;

    /**
     * Most of these callbacks are posted to the main thread; scan start and stop, device found,
     * connecting and adapter-state callbacks are invoked directly by the code raising the event.
     */
    public interface BluetoothListener {
        /**
         * 扫描开始
         */
        void onStartScan();

        /**
         * 扫描停止
         */
        void onStopScan();

        /**
         * 发现新设备
         */
        void onScanBluetoothDevice(Device device);

        /**
         * 蓝牙状态改变
         */
        void onBluetoothStateRefresh(int state);

        /**
         * 数据接收
         */
        void onDataReceived(byte[] data);

        /**
         * 指令已发送
         */
        void onSendSuccess(byte[] data);

        /**
         * 连接失败状态
         */
        void onDeviceConnectFail(String macAddress);

        /**
         * 正在断开连接中
         */
        void onDeviceDisconnecting(String macAddress);

        /**
         * 正在连接中
         */
        void onDeviceConnecting(String macAddress);

        /**
         * 断开连接
         */
        void onDeviceDisconnected(String macAddress);

        /**
         * 连接成功
         */
        void onDeviceConnected(String macAddress);
    }

    /**
     * Receives the shared BatteryData after each decoded frame, and once on registration while a
     * connected address is present.
     */
    public interface BluetoothDataListener {
        void notifyData(BatteryData batteryData);
    }

    /**
     * 升级监听
     */
    public interface BluetoothUpgradeListener {
        /**
         * 已准备好传输
         */
        void onPrepare(String token,String type);
        /**
         * 升级进度
         */
        void onProgress(int index);

        /**
         * 失败
         */
        void onFailed(String msg);

        /**
         * 蓝牙断开连接
         */
        void onDisconnected(String address);
    }

}
