/*
 * Stand-in for the EasyBLE library (cn.wandersnail:easyble-x), which no registry here serves:
 * only the members this app calls, over Android's own Bluetooth LE API.
 */
package cn.wandersnail.ble;

public enum ConnectionState {
    DISCONNECTED, CONNECTING, CONNECTED, SERVICE_DISCOVERED, RELEASED
}
