/*
 * Stand-in for the EasyBLE library (cn.wandersnail:easyble-x), which no registry here serves:
 * only the members this app calls, over Android's own Bluetooth LE API.
 */
package cn.wandersnail.ble.callback;

import cn.wandersnail.ble.Request;

public interface MtuChangeCallback extends RequestFailedCallback {
    void onMtuChanged(Request request, int mtu);
}
