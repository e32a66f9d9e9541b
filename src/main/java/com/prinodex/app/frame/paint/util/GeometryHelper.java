package com.prinodex.app.frame.paint.util;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.LinearLayout;

/**
 * Fits pictures to the views that show them.
 */
public class GeometryHelper {

    /**
     * Scales the bitmap, keeping its proportions, to the largest size that fits in the parent.
     * Before the parent is laid out its size is 0, and the screen's size is used.
     */
    public static Bitmap compressionFiller(Bitmap bitmap, LinearLayout parent, WindowManager windowManager) {
        if (bitmap == null) {
            return null;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int width = parent.getWidth() > 0 ? parent.getWidth() : metrics.widthPixels;
        int height = parent.getHeight() > 0 ? parent.getHeight() : metrics.heightPixels;
        if (width <= 0 || height <= 0) {
            return bitmap;
        }
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        int newWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int newHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
        if (newWidth == bitmap.getWidth() && newHeight == bitmap.getHeight()) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }
}
