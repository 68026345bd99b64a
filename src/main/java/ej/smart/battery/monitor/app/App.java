/*
 * Runs once per process before any activity: readies the BLE library, the toast helper and the
 * frame log with the application context.
 */
package ej.smart.battery.monitor.app;

import android.app.Application;

import cn.wandersnail.ble.EasyBLE;
import cn.wandersnail.commons.util.ToastUtils;

import ej.smart.battery.monitor.app.util.DebugUtils;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        EasyBLE.getInstance().initialize(this);
        ToastUtils.init(this);
        DebugUtils.init(this);
    }
}
