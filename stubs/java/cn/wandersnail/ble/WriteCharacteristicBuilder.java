/*
 * Stand-in for the EasyBLE library (cn.wandersnail:easyble-x), which no registry here serves:
 * only the members this app calls, over Android's own Bluetooth LE API.
 */
package cn.wandersnail.ble;

import cn.wandersnail.ble.callback.RequestFailedCallback;

public class WriteCharacteristicBuilder extends RequestBuilder<RequestFailedCallback> {

    WriteCharacteristicBuilder() {
        super(Request.Type.WRITE_CHARACTERISTIC);
        writeOptions = new WriteOptions.Builder().build();
    }

    public WriteCharacteristicBuilder setWriteOptions(WriteOptions writeOptions) {
        this.writeOptions = writeOptions;
        return this;
    }
}
