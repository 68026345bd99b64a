/*
 * Writes debug lines to Logcat under one tag; a null message becomes "null".
 */
package ej.smart.battery.monitor.app.util;

import android.util.Log;

public class L {
    private static final String TAG = "BatteryMonitor";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
