/*
 * Stand-in for the EasyBLE library (cn.wandersnail:easyble-x), which no registry here serves:
 * only the members this app calls, over Android's own Bluetooth LE API.
 */
package cn.wandersnail.ble;

import java.util.UUID;

import cn.wandersnail.ble.callback.MtuChangeCallback;
import cn.wandersnail.ble.callback.NotificationChangeCallback;

/**
 * Builds only notification, MTU and write requests; the library's factory also builds other kinds,
 * such as characteristic reads and RSSI reads.
 */
public class RequestBuilderFactory {

    public RequestBuilder<NotificationChangeCallback> getSetNotificationBuilder(UUID service, UUID characteristic, boolean enable) {
        RequestBuilder<NotificationChangeCallback> builder = new RequestBuilder<>(Request.Type.SET_NOTIFICATION);
        builder.service = service;
        builder.characteristic = characteristic;
        builder.enable = enable;
        return builder;
    }

    public RequestBuilder<MtuChangeCallback> getChangeMtuBuilder(int mtu) {
        RequestBuilder<MtuChangeCallback> builder = new RequestBuilder<>(Request.Type.CHANGE_MTU);
        builder.mtu = mtu;
        return builder;
    }

    public WriteCharacteristicBuilder getWriteCharacteristicBuilder(UUID service, UUID characteristic, byte[] value) {
        WriteCharacteristicBuilder builder = new WriteCharacteristicBuilder();
        builder.service = service;
        builder.characteristic = characteristic;
        builder.value = value;
        return builder;
    }
}
