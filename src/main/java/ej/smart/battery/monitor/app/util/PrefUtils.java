/*
 * Reads and writes the app's small settings in one private preferences file, and each setter saves
 * asynchronously with apply.
 */
package ej.smart.battery.monitor.app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地保存的设置：语言、设备显示名称、温度单位
 */
public class PrefUtils {
    private static final String NAME = "battery_monitor";
    private static final String LANGUAGE = "language";
    /**
     * Joined with the device address to form one key per device.
     */
    private static final String DISPLAY_NAME = "display_name_";
    private static final String TEMP_TYPE = "temp_type";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getLanguage(Context context) {
        // An unset language reads as "en".
        return sp(context).getString(LANGUAGE, "en");
    }

    public static void setLanguage(Context context, String language) {
        // apply writes in the background, but a read right after still sees the new value through
        // the in-memory copy.
        sp(context).edit().putString(LANGUAGE, language).apply();
    }

    public static String getDisplayName(Context context, String address) {
        // An empty string means no name has been set for that address.
        return sp(context).getString(DISPLAY_NAME + address, "");
    }

    public static void setDisplayName(Context context, String address, String name) {
        sp(context).edit().putString(DISPLAY_NAME + address, name).apply();
    }

    /**
     * 0 = Celsius, any other value = Fahrenheit.
     */
    public static int getTempTypeValue(Context context) {
        return sp(context).getInt(TEMP_TYPE, 0);
    }

    public static void setTempTypeValue(Context context, int value) {
        sp(context).edit().putInt(TEMP_TYPE, value).apply();
    }

    public static String getTempType(Context context) {
        // Only 0 maps to °C; any other stored value, e.g. 1 or -1, shows °F.
        return getTempTypeValue(context) == 0 ? "°C" : "°F";
    }
}
