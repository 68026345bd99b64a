/*
 * Stand-in for the EasyBLE library (cn.wandersnail:easyble-x), which no registry here serves:
 * only the members this app calls, over Android's own Bluetooth LE API.
 */
package cn.wandersnail.ble;

import java.util.UUID;

import cn.wandersnail.ble.callback.RequestFailedCallback;

/**
 * One GATT operation. A connection runs its requests one at a time, in order.
 */
public class Request {
    enum Type {SET_NOTIFICATION, CHANGE_MTU, WRITE_CHARACTERISTIC}

    final Type type;
    final UUID service;
    final UUID characteristic;
    final boolean enable;
    final int mtu;
    final byte[] value;
    final WriteOptions writeOptions;
    final RequestFailedCallback callback;

    Request(RequestBuilder<?> builder) {
        type = builder.type;
        service = builder.service;
        characteristic = builder.characteristic;
        enable = builder.enable;
        mtu = builder.mtu;
        value = builder.value;
        writeOptions = builder.writeOptions;
        callback = builder.callback;
    }

    public void execute(Connection connection) {
        connection.execute(this);
    }
}
