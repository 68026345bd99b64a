/*
 * Runs the app the way a launcher would and follows each activity it opens to the last one. It
 * lets that screen settle, then prints its visible texts and saves a PNG of its window.
 */
package host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (see README): the app started as the system would, with the battery
 * stand-in in range; prints the activity in front and its texts, and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        Host.setUp();
        Activity front = Host.launch();
        String openedBy = "the launcher";
        // openedBy ends as the activity that started the one left in front.
        for (Activity next = Host.startNext(); next != null; next = Host.startNext()) {
            openedBy = front.getClass().getSimpleName();
            front = next;
        }
        // Gives scan timers and delayed main-thread work time to fill the screen before it is
        // read.
        Host.run(1500);
        View window = front.getWindow().getDecorView();
        System.out.println("In front: " + front.getClass().getName() + ", opened by " + openedBy);
        for (String text : Host.texts(window)) {
            System.out.println("  " + text);
        }
        // The bitmap takes the laid-out window size; createBitmap throws if either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
