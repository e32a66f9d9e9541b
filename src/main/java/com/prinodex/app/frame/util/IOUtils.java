package com.prinodex.app.frame.util;

import android.content.Context;

import java.io.File;

/**
 * File clean-up helpers.
 */
public class IOUtils {

    /**
     * Deletes the app's intermediate images: camera shots, map screenshots and signatures. The
     * upload folder, whose files still wait for or record an upload, is kept.
     */
    public static void deleteCacheFiles(Context context) {
        deleteContents(new File(FileUtil.getPhotoFileDir()));
        deleteContents(new File(FileUtil.getMapPrintScreenDir()));
        deleteContents(new File(FileUtil.getWriteNameFileDir()));
    }

    /**
     * Deletes everything inside dir, recursively, and keeps dir. A null or missing dir is left
     * alone.
     */
    public static void deleteContents(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteContents(child);
            }
            child.delete();
        }
    }

    /**
     * The total length of the files under file; 0 for null or a missing file.
     */
    static long sizeOf(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }
}
