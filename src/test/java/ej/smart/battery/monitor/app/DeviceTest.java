/*
 * Tests how the app's Device class orders, compares and carries scanned devices. Sorting uses
 * natural order, and equality and hash codes follow the address alone. A device found by a real
 * scan tracks its link state and comes back from a Parcel with its name, address, signal, origin
 * device, scan result and raw scan record intact.
 */
package ej.smart.battery.monitor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.os.Parcel;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import cn.wandersnail.ble.ConnectionState;
import cn.wandersnail.ble.Device;
import ej.smart.battery.monitor.app.util.BluetoothManager;
import host.Host;
import standin.BatteryStandIn;

public class DeviceTest extends AppTest {

    /**
     * Wraps the default adapter's remote device for the address, then sets name and rssi, so each
     * test picks its own sort keys while the address decides equality.
     */
    private static Device device(String name, String address, int rssi) {
        Device device = new Device(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        device.setName(name);
        device.setRssi(rssi);
        return device;
    }

    @Test
    public void devicesOrderBySignalAndEqualByAddress() {
        // A Device whose name was never set reports an empty string, not null.
        assertEquals("", new Device(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:09")).getName());
        Device unknown = device("z", "C0:FF:EE:00:00:05", 0);
        Device strongB = device("b", "C0:FF:EE:00:00:06", -40);
        Device strongA = device("a", "C0:FF:EE:00:00:07", -40);
        Device weak = device("a", "C0:FF:EE:00:00:08", -70);
        List<Device> devices = Arrays.asList(weak, strongB, unknown, strongA);
        // Passing null makes List.sort use Device.compareTo. The expected order puts the rssi-0
        // device first, then -40 before -70, and breaks the -40 tie by name, "a" before "b".
        devices.sort(null);
        assertEquals(Arrays.asList(unknown, strongA, strongB, weak), devices);
        Device silent = device("y", "C0:FF:EE:00:00:04", 0);
        // Two rssi-0 devices with different names must compare consistently: zero against itself,
        // and opposite signs when swapped.
        assertEquals(0, unknown.compareTo(unknown));
        assertEquals(-Integer.signum(unknown.compareTo(silent)), Integer.signum(silent.compareTo(unknown)));
        // Equality ignores name and signal: "other" at -10 equals weak at -70 because both use
        // address ...:08, and their hash codes must match too.
        assertEquals(weak, device("other", "C0:FF:EE:00:00:08", -10));
        assertEquals(weak.hashCode(), device("other", "C0:FF:EE:00:00:08", -10).hashCode());
    }

    @Test
    public void scannedDeviceFollowsItsLinkAndCrossesAParcelWhole() {
        connect();
        // The copy is never handed to the connection. It finds the scanned entry through address
        // equality, and it is still expected to report the link's state below.
        Device copy = device("", BatteryStandIn.ADDRESS, 0);
        List<Device> scannedDevices = BluetoothManager.getInstance().getScanDeviceList();
        Device scanned = scannedDevices.get(scannedDevices.indexOf(copy));
        assertEquals(ConnectionState.SERVICE_DISCOVERED, copy.getConnectionState());
        assertTrue(copy.isConnected());

        Parcel parcel = Parcel.obtain();
        scanned.writeToParcel(parcel, 0);
        // The Parcel must be rewound to position 0 before reading, or createFromParcel starts at
        // the end of what was written.
        parcel.setDataPosition(0);
        Device read = Device.CREATOR.createFromParcel(parcel);
        assertEquals(BatteryStandIn.NAME, read.getName());
        assertEquals(BatteryStandIn.ADDRESS, read.getAddress());
        assertEquals(BatteryStandIn.RSSI, read.getRssi());
        assertEquals(BatteryStandIn.ADDRESS, read.getOriginDevice().getAddress());
        assertEquals(BatteryStandIn.RSSI, read.getScanResult().getRssi());
        assertArrayEquals(scanned.getScanRecord(), read.getScanRecord());

        BluetoothManager.getInstance().disconnect();
        Host.idle();
        // After disconnect() and an idle host, the separately built copy must report disconnected
        // as well.
        assertTrue(copy.isDisconnected());
    }
}
