/*
 * Checks ImageUtil.imageZoom with a size limit. A noisy 800x600 photo must come back narrower,
 * below the limit plus a margin, and with its aspect ratio kept. After "ll_original" is tapped on
 * MoreSettingActivity, the same call must return the photo at full size.
 */
package com.prinodex.app.frame.util.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.setting.MoreSettingActivity;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilTest {
    /**
     * Size in KiB of the bitmap encoded as JPEG at quality 100, the measure the limit is checked
     * against.
     */
    private static double jpegKb(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.size() / 1024d;
    }

    @Test
    public void photosAreShrunkToTheLimitUnlessMoreSettingsAsksForOriginals() {
        AppConfig.getInstance().reloadInfo();
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        // A fixed seed gives the same noise on every run; random colours keep JPEG from shrinking
        // the image much.
        Random random = new Random(7);
        for (int x = 0; x < 800; x++) {
            for (int y = 0; y < 600; y++) {
                // The alpha byte is forced to 0xff, so every pixel is opaque.
                photo.setPixel(x, y, 0xff000000 | random.nextInt(0x1000000));
            }
        }
        Bitmap compressed = ImageUtil.imageZoom(photo, 200);
        // 220 leaves 20 KiB of slack over the requested 200.
        assertTrue(compressed.getWidth() < 800 && jpegKb(compressed) < 220);
        // Height must follow the width within one pixel; for a width of 400 it is 600*400/800 =
        // 300.
        assertEquals(600 * compressed.getWidth() / 800, compressed.getHeight(), 1);

        AppDriver d = new AppDriver();
        d.start(new Intent(d.app(), MoreSettingActivity.class), -1);
        // After this tap, imageZoom with the same limit is expected to hand the photo back at its
        // original size.
        d.tap("ll_original");
        Bitmap original = ImageUtil.imageZoom(photo, 200);
        assertEquals(800, original.getWidth());
        assertEquals(600, original.getHeight());
    }
}
