/*
 * Stand-in for the EasyBLE library (cn.wandersnail:easyble-x), which no registry here serves:
 * only the members this app calls, over Android's own Bluetooth LE API.
 */
package cn.wandersnail.ble;

import java.util.UUID;

import cn.wandersnail.ble.callback.RequestFailedCallback;

public class RequestBuilder<T extends RequestFailedCallback> {
    final Request.Type type;
    UUID service;
    UUID characteristic;
    boolean enable;
    int mtu;
    byte[] value;
    WriteOptions writeOptions;
    T callback;

    RequestBuilder(Request.Type type) {
        this.type = type;
    }

    public RequestBuilder<T> setCallback(T callback) {
        this.callback = callback;
        return this;
    }

    public Request build() {
        return new Request(this);
    }
}
