/*
 * Launches the EasyNotifier activity under Robolectric with native graphics and draws its window
 * into a 480x800 bitmap. It then saves that bitmap as a PNG and checks that the file is not empty.
 * The telephony feature is set before the activity is built, so the activity's setup runs as on a
 * phone.
 */
package com.zentedex.easynotifier;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: launches EasyNotifier on a phone (a device with telephony) and writes a
 * screenshot of its screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        EasyNotifier activity = Robolectric.buildActivity(EasyNotifier.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs fix the decor view at 480x800 whatever its content wants; measure and
        // layout must come before draw, or the view would have no size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // Matches the laid-out size, so the whole window fits.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Resolved against the working directory; the absolute form makes the printed path usable.
        File png = new File("target/easynotifier.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(png.length() > 0);
        System.out.println("Screenshot: " + png);
    }
}
