/*
 * Stand-in for the EasyBLE library (cn.wandersnail:easyble-x), which no registry here serves:
 * only the members this app calls, over Android's own Bluetooth LE API.
 */
package cn.wandersnail.ble;

import java.util.UUID;

/**
 * Connection state changes arrive on the main thread; data and write results on any thread.
 */
public interface EventObserver {
    void onConnectionStateChanged(Device device);

    void onCharacteristicChanged(Device device, UUID service, UUID characteristic, byte[] value);

    void onCharacteristicWrite(Request request, byte[] value);
}
