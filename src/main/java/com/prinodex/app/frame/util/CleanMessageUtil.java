package com.prinodex.app.frame.util;

import android.content.Context;

import com.prinodex.app.frame.util.image.ImageUtil;

/**
 * The app's cache: its internal and external cache dirs, which also hold the WebView's cache.
 */
public class CleanMessageUtil {

    /**
     * The total cache size, formatted as ImageUtil.parseFileSize does ("0KB" when empty).
     */
    public static String getTotalCacheSize(Context context) {
        long size = IOUtils.sizeOf(context.getCacheDir()) + IOUtils.sizeOf(context.getExternalCacheDir());
        return ImageUtil.parseFileSize(size);
    }

    /**
     * Deletes everything inside both cache dirs; the dirs themselves stay.
     */
    public static void clearAllCache(Context context) {
        IOUtils.deleteContents(context.getCacheDir());
        IOUtils.deleteContents(context.getExternalCacheDir());
    }
}
