/*
 * Firmware upgrade screen for the connected Bluetooth device. On creation it registers as the
 * upgrade listener and, when a device address is known, calls prepareUpgrade; the token and
 * version then arrive through onPrepare. Picking a .bin file reads the whole file, cuts it into
 * framed packets kept in map, and sends one start command built from the file's last six bytes and
 * the token. After that the manager calls onProgress with a packet index and the matching packet
 * is sent. A disconnect, or leaving the screen, stops the upgrade.
 */
package ej.smart.battery.monitor.app.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.wandersnail.ble.Connection;
import cn.wandersnail.ble.EasyBLE;

import com.permissionx.guolindev.PermissionX;

import ej.smart.battery.monitor.app.R;
import ej.smart.battery.monitor.app.util.BluetoothManager;
import ej.smart.battery.monitor.app.util.TransUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/**
 * 固件升级页面
 */
public class UpgradeActivity extends BaseActivity implements View.OnClickListener, BluetoothManager.BluetoothUpgradeListener {
    /**
     * Firmware bytes per packet; each framed packet is PACK + 5 = 133 bytes: two header bytes, a
     * two-byte index, the data, and a checksum byte.
     */
    private static final int PACK = 128;
    private TextView tv_name;
    private TextView tv_mac;
    private TextView tv_version;
    private TextView tv_token;
    private TextView tv_status;
    private TextView btn_upgrade;
    /**
     * Packet count for the chosen file, set in onActivityResult and used as the divisor of the
     * progress percentage; zero until a file has been chosen.
     */
    private int total;
    private ImageView btn_back;


    //按索引存起来需要发送的包
    private Map<Integer, byte[]> map = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        initView();
        // Registration comes before prepareUpgrade so the onPrepare callback can reach this
        // screen.
        BluetoothManager.getInstance().registerUpgradeListener(this);
        String connectedAddress = BluetoothManager.getInstance().getConnectedAddress();
        // An empty or null address means no device is connected; then only placeholders are shown
        // and no upgrade is prepared.
        if (!TextUtils.isEmpty(connectedAddress)){
            tv_status.setText("Status:connected");
            tv_mac.setText("Mac:" + connectedAddress);
            Connection connection = EasyBLE.getInstance().getConnection(connectedAddress);
            tv_name.setText("Name:" + connection.getDevice().getName());
            BluetoothManager.getInstance().prepareUpgrade();
        }else {
            tv_status.setText("Status:disconnected");
            tv_mac.setText("Mac:");
            tv_name.setText("Name:");
        }
        // Requests read storage permission with no callback, so the result is not acted on here;
        // the file itself is read through the picker's URI.
        PermissionX.init(activity)
                .permissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                .request(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any running upgrade and then removes this screen as upgrade listener.
        BluetoothManager.getInstance().stopUpgrade();
        BluetoothManager.getInstance().unregisterUpgradeListener(this);
    }

    private void initView() {
        tv_name = findViewById(R.id.tv_name);
        tv_mac = findViewById(R.id.tv_mac);
        tv_version = findViewById(R.id.tv_version);
        tv_token = findViewById(R.id.tv_token);
        tv_status = findViewById(R.id.tv_status);
        btn_upgrade = findViewById(R.id.btn_upgrade);
        btn_upgrade.setOnClickListener(this);

        //返回
        btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            finish();
        } else if (id == R.id.btn_upgrade) {
            // Any openable file can be picked; the .bin check happens later in
            // handleOpenDocumentAction. Request code 1024 must match the check in
            // onActivityResult.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, 1024);
        }
    }


    @Override
    public void onDisconnected(String address) {
        // The link is gone, so the upgrade is stopped and every field returns to its empty
        // placeholder.
        BluetoothManager.getInstance().stopUpgrade();
        tv_status.setText("Status:disconnected");
        tv_mac.setText("Mac:");
        tv_name.setText("Name:");
        tv_token.setText("Token:");
        tv_version.setText("Version:");
    }

    @Override
    public void onPrepare(String token, String type) {
        tv_token.setText("Token:" + token);
        tv_version.setText("Version:" + type);
    }

    @Override
    public void onProgress(int index) {
        // index is zero-based, so index + 1 packets have been requested. With total 10 and index
        // 4, this shows 50%.
        int progress = (int) ((index + 1) * 1.0f / total * 100.0f);
        String text = "Upgrading..." + progress + "%";
        tv_status.setText(text);
        // Sends the framed packet stored under that index in the map built by onActivityResult.
        BluetoothManager.getInstance().send(map.get(index));
    }

    @Override
    public void onFailed(String msg) {
        // Failure messages from the manager are shown in a modal dialog.
        showDialog(msg);
    }

    private byte[] getLast(File f) {
        byte tmp[] = new byte[6];
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(f, "r");
            raf.seek(raf.length() - 6);

            while (raf.read(tmp) != -1) {
                for (int i = 0; i < 6; i++) {
                    Log.d("4345345", "byte" + i + "=========" + tmp[i]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return tmp;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Only a completed pick from the picker started in onClick with code 1024 is handled.
        if (resultCode == Activity.RESULT_OK && requestCode == 1024) {
            byte[] bytes = handleOpenDocumentAction(resultData);
            // Token from the preparation step; its first four bytes go into the start command.
            byte[] token = BluetoothManager.getInstance().getToken();

            // Null when the name does not end in .bin or the file could not be read whole; the
            // start command needs the file's last six bytes.
            if (bytes == null || bytes.length < 6) {
                return;
            }

            //按数据包大小，划分成多份
            int max = 0;
            // For a 300-byte file: tmp = 300 % 128 = 44 and max = 300 / 128 = 2, plus one for the
            // remainder, so total = 3 packets.
            int tmp = bytes.length % PACK;
            max = bytes.length / PACK;
            max = tmp == 0 ? max : max + 1;
            total = max;

            // Drops packets of a previously chosen file so indices from it cannot be sent.
            map.clear();
            //完整的包
            for (int i = 0; i < bytes.length / PACK; i++) {
                byte buffer[] = new byte[PACK + 5];
                buffer[0] = 0x40;
                buffer[1] = 0x01;
                // Index as two big-endian bytes: packet 300 becomes 0x01, 0x2C.
                buffer[2] = (byte) ((i >> 8) & 0xff);
                buffer[3] = (byte) (i & 0xff);
                System.arraycopy(bytes, i * PACK, buffer, 4, PACK);
                byte all = 0;
                // Checksum is the sum of bytes 0 to 132 minus one, i.e. 0..131, keeping only the
                // low eight bits through byte overflow, stored in byte 132.
                for (int k = 0; k < buffer.length - 1; k++) {
                    all += buffer[k];
                }
                buffer[buffer.length - 1] = all;
                System.out.println(TransUtils.bytes2hex(buffer));
                map.put(i, buffer);
            }


            //剩余不足一包的数据
            if (tmp != 0) {
                byte buffer[] = new byte[PACK + 5];
                buffer[0] = 0x40;
                buffer[1] = 0x01;
                // The last packet takes index max - 1; with 300 bytes that is 2, and its 44 bytes
                // are copied from offset 256 into positions 4..47, leaving 48..131 zero, and the
                // zeros still take part in the checksum loop.
                buffer[2] = (byte) ((max - 1 >> 8) & 0xff);
                buffer[3] = (byte) ((max - 1) & 0xff);
                System.arraycopy(bytes, (max - 1) * PACK, buffer, 4, tmp);
                byte all = 0;
                for (int k = 0; k < buffer.length - 1; k++) {
                    all += buffer[k];
                }
                buffer[buffer.length - 1] = all;
                map.put(max - 1, buffer);
            }

            // Start command: 0x40 0x00, the file's last six bytes in 2..7, zeros in 8..11, and the
            // 4-byte token in 12..15.
            byte[] data = new byte[16];
            data[0] = 0x40;
            data[1] = 0x00;
            data[2] = bytes[bytes.length - 6];
            data[3] = bytes[bytes.length - 5];
            data[4] = bytes[bytes.length - 4];
            data[5] = bytes[bytes.length - 3];
            data[6] = bytes[bytes.length - 2];
            data[7] = bytes[bytes.length - 1];
            data[12] = token[0];
            data[13] = token[1];
            data[14] = token[2];
            data[15] = token[3];
            // Only the start command is sent here; the packets go out one at a time from
            // onProgress.
            BluetoothManager.getInstance().send(data, true);
        }
    }


    /**
     * Returns the whole content of the picked document, or null when its display name does not end
     * in .bin, ignoring case, with a dialog saying so, or when any step throws. If the metadata
     * query gives no row, the name check is skipped and the file is read anyway.
     */
    private byte[] handleOpenDocumentAction(Intent resultData) {
        byte[] bytes = null;
        Uri uri = resultData.getData();
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = getContentResolver();
            cursor = contentResolver.query(uri, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String docId = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID));
                String displayname = cursor.getString(cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
                String type = displayname.toLowerCase();
                if (!type.endsWith(".bin")) {
                    showDialog("Not bin file!");
                    return null;
                }
            }
            InputStream inputStream = getContentResolver().openInputStream(uri);
            // Read to the end, as available() and a single read may both stop short of it. Bytes
            // stays null when the read fails.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = inputStream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            inputStream.close();
            bytes = out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on every path, including the early return for a non-.bin name.
            if (cursor != null) {
                cursor.close();
            }
        }

        return bytes;
    }


    private void showDialog(String text) {
        // OK has no listener, so it only dismisses; the dialog stays until it is pressed, since
        // tapping outside is turned off.
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(text).setPositiveButton("OK", null).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
