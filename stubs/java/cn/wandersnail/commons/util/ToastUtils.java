/*
 * Stand-in for the EasyBLE commons library (cn.wandersnail:commons-android), which no registry
 * here serves: only the members this app calls.
 */
package cn.wandersnail.commons.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    private static Context context;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static void showShort(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
