package ru.obnevel.vk;

import android.graphics.Bitmap;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import ru.obnevel.vk.data.Data;

/**
 * The README's start command (not part of the test run): the stand-in server, MainActivity launched in
 * Robolectric, signed in and loaded; prints the texts on screen and saves target/screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends StandInTest {

    @Test
    public void start() throws Exception {
        MainActivity activity = startApp();
        View root = activity.getWindow().getDecorView();
        // Settings, the full-screen ad and the pages' data arrive after sign-in.
        waitFor(() -> Data.getInstance().getSettings() != null
                && Data.getInstance().getActiveUser().getRlUser() != null);
        // Three more seconds of real time, with the looper run meanwhile, give the loads that
        // follow sign-in time to arrive.
        long end = System.currentTimeMillis() + 3000;
        waitFor(() -> System.currentTimeMillis() > end);
        // Back closes the full-screen ad, as a user would.
        activity.onBackPressed();
        // One looper round after back, so the ad is closed before the texts are read.
        waitFor(() -> true);
        System.out.println(texts(root));

        // The bitmap has the decor view's laid-out size; NATIVE graphics mode makes draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
