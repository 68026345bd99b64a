package ej.smart.battery.monitor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import ej.smart.battery.monitor.app.activity.UpgradeActivity;
import ej.smart.battery.monitor.app.util.BluetoothManager;
import host.Host;
import standin.BatteryStandIn;

public class UpgradeTest extends AppTest {

    /** The document picker's side: files by name, with their display names. */
    public static class Documents extends ContentProvider {
        static File dir;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns one row whose id and display name are both the URI's last
            // segment, so the picked file's name, such as notes.txt, is what the app sees.
            MatrixCursor cursor = new MatrixCursor(new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the named file in the test's directory read-only. A name with no file throws
            // FileNotFoundException.
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private UpgradeActivity upgrade;

    @Before
    public void setUpDocuments() throws IOException {
        // Each test gets a new directory, so files from one test are not visible to the next.
        Documents.dir = Files.createTempDirectory("docs").toFile();
        Robolectric.setupContentProvider(Documents.class, "docs");
    }

    private void pick(String name, byte[] content) throws IOException {
        Files.write(new File(Documents.dir, name).toPath(), content);
        choose(name);
    }

    /** Picks a document whose content comes from the given stream. */
    private void pick(String name, InputStream content) {
        // The stream is registered with the shadow content resolver for this URI, so reading the
        // document returns the stream's bytes.
        shadowOf(app.getContentResolver()).registerInputStream(Uri.parse("content://docs/" + name), content);
        choose(name);
    }

    private void choose(String name) {
        upgrade.findViewById(R.id.btn_upgrade).performClick();
        // The upgrade button must ask for a document with ACTION_OPEN_DOCUMENT. The result hands
        // back the chosen URI, and the host then runs 300 ms for the transfer.
        Intent picker = shadowOf(upgrade).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(upgrade).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/" + name)));
        Host.run(300);
    }

    private String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives the latest dialog's message only while that dialog is showing, and null otherwise.
        // The code-4 case relies on this.
        return dialog != null && dialog.isShowing() ? text(dialog.getWindow().getDecorView(), android.R.id.message) : null;
    }

    private int dataRequests() {
        // Counts how many data polls the app has written to the battery so far.
        return Collections.frequency(battery.written, BluetoothManager.GET_DATA_HEX);
    }

    @Test
    public void upgradeSendsEachPacketTheDeviceAsksFor() throws IOException {
        connect();
        main.findViewById(R.id.upgrade).performLongClick();
        // The long click starts an intent, and the upgrade activity is built from that same
        // intent.
        ActivityController<UpgradeActivity> controller =
                Robolectric.buildActivity(UpgradeActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        upgrade = controller.get();
        Host.run(200);
        assertEquals("Status:connected", text(upgrade, R.id.tv_status));
        assertEquals("Mac:" + BatteryStandIn.ADDRESS, text(upgrade, R.id.tv_mac));
        assertEquals("Name:" + BatteryStandIn.NAME, text(upgrade, R.id.tv_name));
        assertEquals("Token:12345678", text(upgrade, R.id.tv_token));
        assertEquals("Version:0205", text(upgrade, R.id.tv_version));

        // Seeding Random with the size makes each image repeatable.
        for (int size : new int[]{256, 300}) {
            byte[] image = new byte[size];
            new Random(size).nextBytes(image);
            pick("fw" + size + ".bin", image);
            assertTrue(battery.upgraded);
            byte[] received = battery.image.toByteArray();
            // The received length is rounded up to whole 128-byte packets. 256 stays 256, while
            // 300 gives (300 + 127) / 128 = 3 packets, or 384 bytes, and only the first 300 must
            // match the image.
            assertEquals((size + 127) / 128 * 128, received.length);
            assertArrayEquals(image, Arrays.copyOf(received, size));
            assertEquals("Upgrading...100%", text(upgrade, R.id.tv_status));
        }

        pick("notes.txt", new byte[]{1, 2, 3, 4, 5, 6, 7});
        assertEquals("Not bin file!", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        // Failure codes 1 to 3 each show their own message. Code 4 is expected to show no dialog,
        // hence the trailing null.
        String[] messages = {"Device preparation failed!", "Device type mismatch!", "File length error!", null};
        for (int code = 1; code <= 4; code++) {
            battery.failCode = code;
            pick("fw.bin", new byte[200]);
            assertEquals(messages[code - 1], dialogMessage());
            if (ShadowDialog.getLatestDialog() != null) {
                ShadowDialog.getLatestDialog().dismiss();
            }
        }

        // No poll is written during 2100 ms while the upgrade screen is open. Polling resumes only
        // after the screen is destroyed.
        int polled = dataRequests();
        Host.run(2100);
        assertEquals(polled, dataRequests());
        controller.pause().stop().destroy();
        Host.run(100);
        assertTrue(dataRequests() > polled);
    }

    @Test
    public void onlyAWholeFileOfSixBytesOrMoreIsSent() throws IOException {
        connect();
        upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        Host.run(200);
        byte[] image = new byte[300];
        new Random(300).nextBytes(image);
        // This stream reports and returns at most 100 bytes at a time, so all 300 bytes arrive
        // only if the app keeps reading until the end.
        pick("slow.bin", new ByteArrayInputStream(image) {
            @Override
            public synchronized int available() {
                return Math.min(100, super.available());
            }

            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 100));
            }
        });
        assertTrue(battery.upgraded);
        assertArrayEquals(image, Arrays.copyOf(battery.image.toByteArray(), image.length));

        int sent = battery.written.size();
        // This stream claims 200 bytes available but fails on the first read. Neither it nor the
        // 3-byte file may cause anything to be written to the battery.
        pick("broken.bin", new InputStream() {
            @Override
            public int available() {
                return 200;
            }

            @Override
            public int read() throws IOException {
                throw new IOException("unreadable");
            }
        });
        pick("tiny.bin", new byte[]{1, 2, 3});
        assertEquals(sent, battery.written.size());
    }

    @Test
    public void disconnectClearsTheUpgradeScreen() {
        connect();
        upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        Host.run(200);
        // After the link drops, the status shows disconnected, and the MAC, name, token and
        // version lines keep only their labels.
        battery.dropLink();
        Host.run(100);
        assertEquals("Status:disconnected", text(upgrade, R.id.tv_status));
        assertEquals("Mac:", text(upgrade, R.id.tv_mac));
        assertEquals("Name:", text(upgrade, R.id.tv_name));
        assertEquals("Token:", text(upgrade, R.id.tv_token));
        assertEquals("Version:", text(upgrade, R.id.tv_version));
    }
}
