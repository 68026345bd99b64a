/*
 * Wraps a platform BluetoothDevice together with what a scan reported about it (name, address,
 * signal strength, raw scan record and, where available, the ScanResult) plus a fallback
 * connection state. The status queries first ask the EasyBLE singleton for a live connection to
 * this device and use the stored state only when there is none. Identity and hashing rest on the
 * address alone, while sorting uses signal strength and name. The Parcelable support writes fields
 * in one fixed order, and the Parcel constructor together with readFromParcel must read them back
 * in exactly that order.
 */
package cn.wandersnail.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * 经过二次封装后的蓝牙设备
 */
public class Device implements Comparable<Device>, Cloneable, Parcelable {

    /**
     * Package-private so code in this package can fill these in from scan results; name is never
     * left null by either constructor because a null name becomes "".
     */
    String name;
    String address;

    private BluetoothDevice originDevice;
    /**
     * Only written to and read from a Parcel on API 21 and above, because the ScanResult class
     * does not exist below that.
     */
    ScanResult scanResult;
    /**
     * 没有连接对象时返回的连接状态
     */
    ConnectionState connectionState = ConnectionState.DISCONNECTED;
    /**
     * 信号强度
     */
    int rssi;
    /**
     * Raw advertisement bytes, which may be null; the parcel format stores them as a length
     * followed by the bytes.
     */
    byte[] scanRecord;

    /**
     * The address is taken as given, but a null platform name is replaced by "" so that compareTo
     * and equality checks on name never meet null.
     */
    public Device(BluetoothDevice originDevice) {
        this.originDevice = originDevice;
        this.name = originDevice.getName() == null ? "" : originDevice.getName();
        this.address = originDevice.getAddress();
    }

    /**
     * The origin device must be read first because writeToParcel writes it first, and
     * readFromParcel then continues from that position.
     */
    protected Device(Parcel in) {
        originDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        readFromParcel(in);
    }

    public BluetoothDevice getOriginDevice() {
        return originDevice;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * 获取连接状态
     */
    public ConnectionState getConnectionState() {
        // A live Connection held by EasyBLE wins over the stored field, so the stored state only
        // matters for devices that have never been connected or whose connection has been dropped
        // from EasyBLE.
        Connection connection = EasyBLE.getInstance().getConnection(this);
        return connection != null ? connection.getConnectionState() : connectionState;
    }

    /**
     * 是否可连接
     *
     * @return 没有ScanResult或API低于26时返回null
     */
    public Boolean isConnectable() {
        // ScanResult needs API 21 and isConnectable needs API 26, so the result is a three-way
        // Boolean: true, false, or null for "unknown".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (scanResult != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    return scanResult.isConnectable();
                }
            }
        }
        return null;
    }

    /**
     * 是否已连接
     */
    public boolean isConnected() {
        // Only SERVICE_DISCOVERED counts as connected, so a device whose link is up but whose
        // services are not yet discovered is reported by isConnecting instead.
        return getConnectionState() == ConnectionState.SERVICE_DISCOVERED;
    }

    /**
     * 是否未连接
     */
    public boolean isDisconnected() {
        ConnectionState state = getConnectionState();
        return state == ConnectionState.DISCONNECTED || state == ConnectionState.RELEASED;
    }

    /**
     * 是否正在连接
     */
    public boolean isConnecting() {
        ConnectionState state = getConnectionState();
        // Any state other than DISCONNECTED, SERVICE_DISCOVERED or RELEASED counts as connecting.
        return state != ConnectionState.DISCONNECTED && state != ConnectionState.SERVICE_DISCOVERED
                && state != ConnectionState.RELEASED;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Device)) {
            return false;
        }
        Device device = (Device) o;
        return address.equals(device.address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    @Override
    public int compareTo(Device o) {
        // rssi为0的设备排在前面，其余按信号强度从强到弱，相同时按名称排序
        if (rssi == 0 && o.rssi != 0) {
            return -1;
        }
        if (o.rssi == 0 && rssi != 0) {
            return 1;
        }
        int result = Integer.compare(o.rssi, rssi);
        if (result == 0) {
            result = name.compareTo(o.name);
        }
        return result;
    }

    @Override
    public String toString() {
        return "Device{" +
                "name='" + name + '\'' +
                ", address='" + address + '\'' +
                '}';
    }

    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(originDevice, flags);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dest.writeParcelable(scanResult, flags);
        }
        if (scanRecord != null) {
            dest.writeInt(scanRecord.length);
            dest.writeByteArray(scanRecord);
        } else {
            // -1 marks a null record; the reader only allocates when the length is not negative
            // and otherwise leaves scanRecord unchanged.
            dest.writeInt(-1);
        }
        dest.writeString(name);
        dest.writeString(address);
        dest.writeInt(rssi);
        for (ConnectionState state : ConnectionState.values()) {
            if (state == connectionState) {
                dest.writeString(connectionState.name());
                return;
            }
        }
    }
    
    /**
     * Expects the Parcel to be positioned just after originDevice; reads the remaining fields in
     * writeToParcel order, and requireNonNull makes a missing address fail with
     * NullPointerException instead of leaving address null.
     */
    public void readFromParcel(Parcel in) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanResult = in.readParcelable(ScanResult.class.getClassLoader());
        }
        int length = in.readInt();
        if (length >= 0) {
            scanRecord = new byte[length];
            in.readByteArray(scanRecord);
        }
        name = in.readString();
        name = name == null ? "" : name;
        address = Objects.requireNonNull(in.readString());
        rssi = in.readInt();
        connectionState = ConnectionState.valueOf(in.readString());
    }
}
