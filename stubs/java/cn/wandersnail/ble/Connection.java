/*
 * Stand-in for the EasyBLE library (cn.wandersnail:easyble-x), which no registry here serves:
 * only the members this app calls, over Android's own Bluetooth LE API.
 */
package cn.wandersnail.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

import cn.wandersnail.ble.callback.MtuChangeCallback;
import cn.wandersnail.ble.callback.NotificationChangeCallback;

/**
 * The link to one device: CONNECTING, CONNECTED, SERVICE_DISCOVERED, then DISCONNECTED when the
 * link drops or is closed. Every GATT callback is handled on the main thread.
 */
public class Connection {
    static final int FAIL_TYPE_REQUEST_FAILED = 1;
    static final int FAIL_TYPE_TIMEOUT = 2;
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final EasyBLE easyBLE;
    private final Device device;
    private final ConnectionConfiguration configuration;
    private final LinkedList<Request> queue = new LinkedList<>();
    private BluetoothGatt gatt;
    private ConnectionState state = ConnectionState.DISCONNECTED;
    private int mtu = 23;
    private Request current;
    private int written;

    private final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            if (state != ConnectionState.SERVICE_DISCOVERED) {
                close(ConnectionState.DISCONNECTED);
            }
        }
    };
    private final Runnable reconnect = new Runnable() {
        @Override
        public void run() {
            if (state == ConnectionState.DISCONNECTED) {
                connect();
            }
        }
    };
    private final Runnable requestTimeout = new Runnable() {
        @Override
        public void run() {
            fail(FAIL_TYPE_TIMEOUT);
        }
    };

    Connection(EasyBLE easyBLE, Device device, ConnectionConfiguration configuration) {
        this.easyBLE = easyBLE;
        this.device = device;
        this.configuration = configuration;
    }

    public Device getDevice() {
        return device;
    }

    public ConnectionState getConnectionState() {
        return state;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public int getMtu() {
        return mtu;
    }

    public boolean hasProperty(UUID service, UUID characteristic, int property) {
        BluetoothGattCharacteristic c = findCharacteristic(service, characteristic);
        return c != null && (c.getProperties() & property) != 0;
    }

    /**
     * Queues the request; requests may come from any thread.
     */
    public void execute(Request request) {
        synchronized (queue) {
            queue.add(request);
        }
        easyBLE.handler.post(this::next);
    }

    void connect() {
        easyBLE.handler.removeCallbacks(reconnect);
        mtu = 23;
        setState(ConnectionState.CONNECTING);
        easyBLE.handler.postDelayed(connectTimeout, configuration.connectTimeoutMillis);
        try {
            gatt = device.getOriginDevice().connectGatt(easyBLE.application, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            close(ConnectionState.DISCONNECTED);
        }
    }

    /**
     * Closes the link at the app's request: no reconnect follows.
     */
    void close(ConnectionState endState) {
        easyBLE.handler.removeCallbacks(connectTimeout);
        easyBLE.handler.removeCallbacks(reconnect);
        BluetoothGatt old = gatt;
        gatt = null;
        if (old != null) {
            old.disconnect();
            old.close();
        }
        dropRequests();
        if (state != endState) {
            setState(endState);
        }
    }

    private void setState(ConnectionState newState) {
        state = newState;
        device.connectionState = newState;
        easyBLE.notifyConnectionStateChanged(device);
    }

    private void dropRequests() {
        easyBLE.handler.removeCallbacks(requestTimeout);
        synchronized (queue) {
            queue.clear();
        }
        current = null;
    }

    private BluetoothGattCharacteristic findCharacteristic(UUID service, UUID characteristic) {
        BluetoothGattService s = gatt == null ? null : gatt.getService(service);
        return s == null ? null : s.getCharacteristic(characteristic);
    }

    private void next() {
        if (current != null) {
            return;
        }
        synchronized (queue) {
            current = queue.poll();
        }
        if (current == null) {
            return;
        }
        written = 0;
        restartTimeout();
        if (state != ConnectionState.SERVICE_DISCOVERED || !start(current)) {
            fail(FAIL_TYPE_REQUEST_FAILED);
        }
    }

    private void restartTimeout() {
        easyBLE.handler.removeCallbacks(requestTimeout);
        easyBLE.handler.postDelayed(requestTimeout, configuration.requestTimeoutMillis);
    }

    private boolean start(Request request) {
        if (request.type == Request.Type.CHANGE_MTU) {
            return gatt.requestMtu(request.mtu);
        }
        BluetoothGattCharacteristic c = findCharacteristic(request.service, request.characteristic);
        if (c == null) {
            return false;
        }
        if (request.type == Request.Type.WRITE_CHARACTERISTIC) {
            c.setWriteType(request.writeOptions.writeType);
            return writeNextPackage(c);
        }
        if (!gatt.setCharacteristicNotification(c, request.enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = c.getDescriptor(CCCD);
        if (descriptor == null) {
            finish(() -> ((NotificationChangeCallback) request.callback).onNotificationChanged(request, request.enable));
            return true;
        }
        descriptor.setValue(request.enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    private boolean writeNextPackage(BluetoothGattCharacteristic c) {
        WriteOptions options = current.writeOptions;
        int end = Math.min(current.value.length, written + Math.max(1, options.packageSize));
        c.setValue(Arrays.copyOfRange(current.value, written, end));
        written = end;
        if (!gatt.writeCharacteristic(c)) {
            return false;
        }
        if (!options.waitWriteResult) {
            onPackageWritten(c);
        }
        return true;
    }

    private void onPackageWritten(BluetoothGattCharacteristic c) {
        Request request = current;
        if (written < request.value.length) {
            restartTimeout();
            easyBLE.handler.postDelayed(() -> {
                if (current == request && !writeNextPackage(c)) {
                    fail(FAIL_TYPE_REQUEST_FAILED);
                }
            }, request.writeOptions.packageWriteDelayMillis);
        } else {
            easyBLE.handler.removeCallbacks(requestTimeout);
            easyBLE.notifyCharacteristicWrite(request, request.value);
            easyBLE.handler.postDelayed(() -> finish(null), request.writeOptions.requestWriteDelayMillis);
        }
    }

    private void finish(Runnable callback) {
        easyBLE.handler.removeCallbacks(requestTimeout);
        current = null;
        if (callback != null) {
            callback.run();
        }
        next();
    }

    private void fail(int failType) {
        Request request = current;
        if (request != null) {
            finish(request.callback == null ? null : () -> request.callback.onRequestFailed(request, failType, null));
        }
    }

    /**
     * A GATT result for the running request of that type, handled on the main thread: a failed
     * status fails the request, else success runs while it is still the current one.
     */
    private void onResult(BluetoothGatt g, Request.Type type, int status, Runnable success) {
        easyBLE.handler.post(() -> {
            Request request = current;
            if (g != gatt || request == null || request.type != type) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(FAIL_TYPE_REQUEST_FAILED);
            } else {
                success.run();
            }
        });
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            easyBLE.handler.post(() -> {
                if (g != gatt) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    setState(ConnectionState.CONNECTED);
                    // A device that offers no services is ended by the connect timeout.
                    g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    easyBLE.handler.removeCallbacks(connectTimeout);
                    gatt = null;
                    g.close();
                    dropRequests();
                    setState(ConnectionState.DISCONNECTED);
                    if (configuration.autoReconnect) {
                        easyBLE.handler.postDelayed(reconnect, 2000);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            easyBLE.handler.post(() -> {
                if (g == gatt && status == BluetoothGatt.GATT_SUCCESS) {
                    easyBLE.handler.removeCallbacks(connectTimeout);
                    setState(ConnectionState.SERVICE_DISCOVERED);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            onResult(g, Request.Type.SET_NOTIFICATION, status, () -> {
                Request request = current;
                finish(() -> ((NotificationChangeCallback) request.callback).onNotificationChanged(request, request.enable));
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            onResult(g, Request.Type.CHANGE_MTU, status, () -> {
                Request request = current;
                mtu = newMtu;
                finish(() -> ((MtuChangeCallback) request.callback).onMtuChanged(request, newMtu));
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            easyBLE.handler.post(() -> {
                Request request = current;
                if (g != gatt || request == null || request.type != Request.Type.WRITE_CHARACTERISTIC
                        || !request.writeOptions.waitWriteResult) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail(FAIL_TYPE_REQUEST_FAILED);
                } else {
                    onPackageWritten(characteristic);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            easyBLE.notifyCharacteristicChanged(device, characteristic.getService().getUuid(), characteristic.getUuid(), value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }
    };
}
