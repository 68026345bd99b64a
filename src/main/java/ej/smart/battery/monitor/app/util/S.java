/*
 * Small view and locale helpers; the text and image setters do nothing, instead of throwing, when
 * the view is missing or of the wrong type.
 */
package ej.smart.battery.monitor.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.Locale;

/**
 * 常用的小工具：语言切换、判空、设置文字和图片
 */
public class S {

    /**
     * Applies the locale to the given context's and the application's resources, so later
     * strings and inflated layouts use it.
     */
    public static void changeLanguage(Context context, Locale locale) {
        // Both resources are updated, because updating only the caller's context would leave
        // strings loaded through the application context in the old language.
        updateLocale(context.getResources(), locale);
        updateLocale(context.getApplicationContext().getResources(), locale);
    }

    private static void updateLocale(Resources resources, Locale locale) {
        // A copy is edited so the live configuration is not changed before updateConfiguration
        // applies it.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public static boolean isNotEmpty(String text) {
        return text != null && text.length() > 0;
    }

    public static boolean isNotEmpty(List<?> list) {
        return list != null && !list.isEmpty();
    }

    public static void setText(View parent, int id, String text) {
        // A null parent, e.g. a fragment whose view is not created yet, or an absent id leaves the
        // screen unchanged.
        View view = parent == null ? null : parent.findViewById(id);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    public static void setText(Activity activity, int id, String text) {
        // Searches the whole window, so views outside the content layout are found too.
        setText(activity.getWindow().getDecorView(), id, text);
    }

    public static void setText(Fragment fragment, int id, String text) {
        setText(fragment.getView(), id, text);
    }

    public static void setImageRes(Activity activity, int viewId, int drawableRes) {
        View view = activity.findViewById(viewId);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(drawableRes);
        }
    }
}
