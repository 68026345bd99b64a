/*
 * Keeps a timestamped, append-only log of lines in the app's private files directory and hands it
 * to other apps through the share sheet. init must run first, since both the writer and the file
 * path read the stored context.
 */
package ej.smart.battery.monitor.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 收发日志：写入应用自己的文件目录，可通过系统分享发送
 */
public class DebugUtils {
    private static final String LOG_FILE = "ble_log.txt";
    private static Context context;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    private static File getLogFile() {
        return new File(context.getFilesDir(), LOG_FILE);
    }

    public static synchronized void writeToFile(String line) {
        // Before init, lines are dropped quietly instead of failing.
        if (context == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // Append mode adds one line per call, and synchronized keeps lines from different threads
        // whole.
        try (FileWriter writer = new FileWriter(getLogFile(), true)) {
            writer.write(time + " " + line + "\n");
        } catch (IOException e) {
            L.d("writeToFile: " + e);
        }
    }

    public static void shareLog(Activity activity) {
        // The authority must match a FileProvider declared for this package; getUriForFile throws
        // if the log's path is outside the paths it serves.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", getLogFile());
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, LOG_FILE));
    }
}
