/*
 * Stand-in for the Bluetooth LE battery, which this machine lacks: it plays the device under
 * Robolectric's Bluetooth shadows (advertising, GATT link, data frames, parameter frames and
 * the encrypted firmware upgrade), so the app's own code runs unchanged against it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import ej.smart.battery.monitor.app.util.AES;
import ej.smart.battery.monitor.app.util.TransUtils;

public class BatteryStandIn {
    public static final String NAME = "EJ-Battery-01";
    public static final String ADDRESS = "C0:FF:EE:00:00:01";
    public static final String OTHER_NAME = "Headphones";
    public static final String OTHER_ADDRESS = "C0:FF:EE:00:00:02";
    public static final int RSSI = -58;
    public static final UUID SERVICE = UUID.fromString("00008000-0000-1000-8000-57616c6b697a");
    public static final UUID WRITE = UUID.fromString("00008001-0000-1000-8000-57616c6b697a");
    public static final UUID NOTIFY = UUID.fromString("00008002-0000-1000-8000-57616c6b697a");
    static final UUID OTHER_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // What it reports: millivolts, milliamps, milliamp-hours, watts, tenths of a kelvin, seconds.
    public int voltage = 52340;
    public int fullCapacity = 100000;
    public int inCurrent = 5000;
    public int outCurrent = 0;
    public int power = 261;
    public int temperature = 2981;
    public int cycles = 12;
    public int fullVoltage = 58400;
    public int underVoltage = 42000;
    public int fullDelay = 5;
    public int underDelay = 10;
    public int soc = 76;
    public int remainCapacity = 76000;
    public int remainMinutes = 135;
    // Settings the app writes with D2, D3 and D4 (milliamps).
    public int chargeCurrent;
    public int dischargeCurrent;
    public int standbyCurrent;

    /** The service or characteristic the link leaves out, as a device that isn't a battery; null for none. */
    public UUID lacking;
    /** The link refuses to turn notifications on. */
    public boolean refuseNotifications;
    /** Bytes per notification. */
    public int notifySize = 20;
    /** Failure code (1-3) given to the next upgrade start; 0 for none. */
    public int failCode;
    public final byte[] token = {0x12, 0x34, 0x56, 0x78};
    public final byte[] version = {0x02, 0x05};
    /** Upgrade image received so far (whole 128-byte payloads) and whether it is complete. */
    public final ByteArrayOutputStream image = new ByteArrayOutputStream();
    public boolean upgraded;
    /** Each whole message the app wrote, in hex, in order. */
    public final List<String> written = new ArrayList<>();

    private byte[] imageEnd;
    private int expected;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    /**
     * Turns the host's adapter on with the BLE feature, and puts the battery and one other device
     * in range of the next LE scan.
     */
    public static BatteryStandIn switchOn(Application application) {
        BatteryStandIn battery = new BatteryStandIn();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothDevice device = advertise(adapter, NAME, ADDRESS, RSSI);
        shadowOf(device).setGattConnectionInterceptor(battery::onNewGatt);
        advertise(adapter, OTHER_NAME, OTHER_ADDRESS, -40);
        return battery;
    }

    private static BluetoothDevice advertise(BluetoothAdapter adapter, String name, String address, int rssi) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        byte[] record = TransUtils.concatAll(new byte[]{2, 1, 6, (byte) (name.length() + 1), 9}, name.getBytes());
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        return device;
    }

    /** Drops the link, as a battery going out of range. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(ADDRESS);
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        received.reset();
        BluetoothGattService service = new BluetoothGattService(SERVICE.equals(lacking) ? OTHER_SERVICE : SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        if (!WRITE.equals(lacking)) {
            service.addCharacteristic(write);
        }
        if (!NOTIFY.equals(lacking)) {
            service.addCharacteristic(notify);
        }
        shadowOf(gatt).addDiscoverableService(service);
        if (!refuseNotifications) {
            shadowOf(gatt).allowCharacteristicNotification(notify);
        }
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new Watcher());
        shadowOf(gatt).notifyConnection(ADDRESS);
    }

    /** Passes every callback on to the app, and reads what the app writes. */
    private class Watcher extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(g, characteristic, status);
            byte[] bytes = shadowOf(g).getLatestWrittenBytes();
            received.write(bytes, 0, bytes.length);
            handleReceived();
        }
    }

    /** Takes each whole message out of what the app wrote. */
    private void handleReceived() {
        byte[] buffer = received.toByteArray();
        int length = messageLength(buffer);
        while (length > 0 && buffer.length >= length) {
            handle(Arrays.copyOf(buffer, length));
            buffer = Arrays.copyOfRange(buffer, length, buffer.length);
            length = messageLength(buffer);
        }
        received.reset();
        received.write(buffer, 0, buffer.length);
    }

    private static int messageLength(byte[] buffer) {
        if (buffer.length >= 4 && buffer[0] == (byte) 0xCB) {
            return buffer[1] == (byte) 0xA5 ? 7 : 4 + (buffer[3] & 0xFF) + 3;
        }
        if (buffer.length >= 2 && buffer[0] == 0x40 && buffer[1] == 0x01) {
            return 133;
        }
        return buffer.length >= 2 ? 16 : 0;
    }

    private void handle(byte[] message) {
        written.add(TransUtils.bytes2hex(message));
        if (message[0] == (byte) 0xCB && message[1] == (byte) 0xA5) {
            sendData();
        } else if (message[0] == (byte) 0xCB) {
            applyParameters(message);
        } else if (message.length == 133) {
            receivePacket(message);
        } else {
            byte[] command = AES.decrypt(message);
            if (command != null) {
                upgradeCommand(command);
            }
        }
    }

    private void sendData() {
        byte[] frame = dataFrame();
        for (int i = 0; i < frame.length; i += notifySize) {
            notifyApp(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + notifySize)));
        }
    }

    /** The DD D0 00 2C frame of the current state. */
    public byte[] dataFrame() {
        ByteBuffer data = ByteBuffer.allocate(48);
        data.put(new byte[]{(byte) 0xDD, (byte) 0xD0, 0x00, 0x2C, 0x01});
        data.putInt(voltage).putInt(fullCapacity).putInt(inCurrent).putInt(outCurrent);
        data.putShort((short) power).putShort((short) temperature).putShort((short) cycles);
        data.putInt(fullVoltage).putInt(underVoltage).putShort((short) fullDelay).putShort((short) underDelay);
        data.put((byte) soc).putInt(remainCapacity).putInt(remainMinutes);
        return TransUtils.getSendData(data.array());
    }

    private void applyParameters(byte[] frame) {
        ByteBuffer data = ByteBuffer.wrap(frame, 4, frame.length - 7);
        switch (frame[2]) {
            case (byte) 0xD1:
                fullCapacity = data.getInt();
                underVoltage = data.getInt();
                fullVoltage = data.getInt();
                remainCapacity = data.getInt();
                fullDelay = data.getShort();
                underDelay = data.getShort();
                break;
            case (byte) 0xD2:
                chargeCurrent = data.getInt();
                break;
            case (byte) 0xD3:
                dischargeCurrent = data.getInt();
                break;
            case (byte) 0xD4:
                standbyCurrent = data.getInt();
                break;
            case (byte) 0xD5:
                fullVoltage = data.getInt();
                break;
        }
    }

    private void upgradeCommand(byte[] command) {
        if (command[0] == 0x03 && command[1] == 0x00) {
            byte[] reply = new byte[16];
            reply[0] = (byte) 0xFC;
            System.arraycopy(token, 0, reply, 2, 4);
            System.arraycopy(version, 0, reply, 8, 2);
            notifyApp(AES.encrypt(reply));
        } else if (command[0] == 0x40 && command[1] == 0x00) {
            boolean tokenOk = Arrays.equals(token, Arrays.copyOfRange(command, 12, 16));
            if (failCode != 0 || !tokenOk) {
                upgradeReply(0x00, failCode != 0 ? failCode : 1, 0);
                return;
            }
            imageEnd = Arrays.copyOfRange(command, 2, 8);
            image.reset();
            upgraded = false;
            expected = 0;
            upgradeReply(0x02, 0, 0);
        }
    }

    private void receivePacket(byte[] packet) {
        byte sum = 0;
        for (int i = 0; i < 132; i++) {
            sum += packet[i];
        }
        int index = (packet[2] & 0xFF) << 8 | (packet[3] & 0xFF);
        if (imageEnd != null && index == expected && sum == packet[132]) {
            image.write(packet, 4, 128);
            if (endsWithImageEnd(image.toByteArray())) {
                upgraded = true;
                imageEnd = null;
                return;
            }
            expected++;
        }
        upgradeReply(0x02, expected >> 8, expected);
    }

    /** The image ends once its last six bytes have come, followed by nothing but padding. */
    private boolean endsWithImageEnd(byte[] bytes) {
        for (int end = bytes.length; end >= 6 && end > bytes.length - 128; end--) {
            if (Arrays.equals(Arrays.copyOfRange(bytes, end - 6, end), imageEnd)) {
                return true;
            }
            if (bytes[end - 1] != 0) {
                return false;
            }
        }
        return false;
    }

    private void upgradeReply(int type, int b2, int b3) {
        byte[] reply = new byte[16];
        reply[0] = (byte) 0xBF;
        reply[1] = (byte) type;
        reply[2] = (byte) b2;
        reply[3] = (byte) b3;
        notifyApp(AES.encrypt(reply));
    }

    private void notifyApp(byte[] value) {
        app.onCharacteristicChanged(gatt, notify, value);
    }
}
