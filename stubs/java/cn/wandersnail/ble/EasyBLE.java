/*
 * Stand-in for the EasyBLE library (cn.wandersnail:easyble-x), which no registry here serves:
 * only the members this app calls, over Android's own Bluetooth LE API.
 */
package cn.wandersnail.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.wandersnail.ble.callback.ScanListener;

public class EasyBLE {
    /**
     * A scan stops by itself after this period.
     */
    static final long SCAN_PERIOD_MILLIS = 10000;
    private static final EasyBLE instance = new EasyBLE();

    final Handler handler = new Handler(Looper.getMainLooper());
    Application application;
    private final List<ScanListener> scanListeners = new CopyOnWriteArrayList<>();
    private final List<EventObserver> observers = new CopyOnWriteArrayList<>();
    private final Map<String, Connection> connections = new LinkedHashMap<>();
    private boolean scanning;

    private final Runnable scanTimeout = this::stopScan;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Device device = new Device(result.getDevice());
            device.rssi = result.getRssi();
            device.scanResult = result;
            device.scanRecord = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
            // Posted: results reach the listeners after startScan has returned.
            handler.post(() -> {
                for (ScanListener listener : scanListeners) {
                    // The second argument is always false here; the library can also report
                    // devices the system has already connected, passing true for them.
                    listener.onScanResult(device, false);
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            scanError(errorCode, "scan failed: " + errorCode);
        }
    };

    private EasyBLE() {
    }

    public static EasyBLE getInstance() {
        return instance;
    }

    public void initialize(Application application) {
        this.application = application;
    }

    public boolean isInitialized() {
        return application != null;
    }

    public boolean isBluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void addScanListener(ScanListener listener) {
        if (!scanListeners.contains(listener)) {
            scanListeners.add(listener);
        }
    }

    public void removeScanListener(ScanListener listener) {
        scanListeners.remove(listener);
    }

    public void registerObserver(EventObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void unregisterObserver(EventObserver observer) {
        observers.remove(observer);
    }

    public void startScan() {
        if (scanning || !isBluetoothOn()) {
            return;
        }
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            scanError(-1, "no LE scanner");
            return;
        }
        scanning = true;
        for (ScanListener listener : scanListeners) {
            listener.onScanStart();
        }
        try {
            scanner.startScan(scanCallback);
            // The scan period is fixed at SCAN_PERIOD_MILLIS here, while the library takes it from
            // its scan configuration.
            handler.postDelayed(scanTimeout, SCAN_PERIOD_MILLIS);
        } catch (SecurityException e) {
            scanError(-1, e.getMessage());
        }
    }

    public void stopScan() {
        if (scanning) {
            stopScanQuietly();
            for (ScanListener listener : scanListeners) {
                listener.onScanStop();
            }
        }
    }

    public void stopScanQuietly() {
        handler.removeCallbacks(scanTimeout);
        if (!scanning) {
            return;
        }
        scanning = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        try {
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
        } catch (SecurityException | IllegalStateException e) {
            // The adapter went off: the scan has ended anyway.
        }
    }

    private void scanError(int errorCode, String errorMsg) {
        handler.removeCallbacks(scanTimeout);
        scanning = false;
        runOnMain(() -> {
            for (ScanListener listener : scanListeners) {
                listener.onScanError(errorCode, errorMsg);
            }
        });
    }

    /**
     * One connection per address: an existing one is reused, and connected again if it is down.
     */
    public synchronized Connection connect(Device device, ConnectionConfiguration configuration) {
        Connection connection = connections.get(device.getAddress());
        if (connection == null) {
            connection = new Connection(this, device, configuration);
            connections.put(device.getAddress(), connection);
        }
        if (connection.getConnectionState() == ConnectionState.DISCONNECTED) {
            connection.connect();
        }
        return connection;
    }

    public Connection getConnection(Device device) {
        return device == null ? null : getConnection(device.getAddress());
    }

    public synchronized Connection getConnection(String address) {
        return connections.get(address);
    }

    public synchronized List<Connection> getConnections() {
        return new ArrayList<>(connections.values());
    }

    public void disconnectAllConnections() {
        for (Connection connection : removeConnections()) {
            connection.close(ConnectionState.DISCONNECTED);
        }
    }

    /**
     * Closes every link and stops scanning; listeners and observers are dropped. The instance
     * stays initialized, so the app can start again.
     */
    public void release() {
        stopScanQuietly();
        scanListeners.clear();
        observers.clear();
        for (Connection connection : removeConnections()) {
            connection.close(ConnectionState.RELEASED);
        }
    }

    private synchronized List<Connection> removeConnections() {
        List<Connection> list = new ArrayList<>(connections.values());
        connections.clear();
        return list;
    }

    void notifyConnectionStateChanged(Device device) {
        runOnMain(() -> {
            for (EventObserver observer : observers) {
                observer.onConnectionStateChanged(device);
            }
        });
    }

    void notifyCharacteristicChanged(Device device, UUID service, UUID characteristic, byte[] value) {
        for (EventObserver observer : observers) {
            observer.onCharacteristicChanged(device, service, characteristic, value);
        }
    }

    void notifyCharacteristicWrite(Request request, byte[] value) {
        for (EventObserver observer : observers) {
            observer.onCharacteristicWrite(request, value);
        }
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
