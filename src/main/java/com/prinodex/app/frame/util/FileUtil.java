package com.prinodex.app.frame.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.prinodex.app.frame.MainApplication;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The app's working folders and file helpers. The folders live under the app's external files
 * dir, or its internal files dir when there is no external storage.
 */
public class FileUtil {
    private static final String AUDIO = "audio";
    private static final String DOWNLOAD = "download";
    private static final String MAP_PRINT_SCREEN = "mapscreen";
    private static final String PHOTO = "photo";
    private static final String UPLOAD = "upload";
    private static final String WRITE_NAME = "writename";

    /**
     * Rows of {extension with its dot, MIME type}. OpenFileActivity looks up a Content-Type in
     * the second column and names the file with the first.
     */
    public static final String[][] MATCH_ARRAY = {
            {".3gp", "video/3gpp"},
            {".aac", "audio/aac"},
            {".amr", "audio/amr"},
            {".apk", "application/vnd.android.package-archive"},
            {".avi", "video/x-msvideo"},
            {".bmp", "image/bmp"},
            {".csv", "text/csv"},
            {".doc", "application/msword"},
            {".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {".flv", "video/x-flv"},
            {".gif", "image/gif"},
            {".gz", "application/gzip"},
            {".htm", "text/html"},
            {".html", "text/html"},
            {".jpeg", "image/jpeg"},
            {".jpg", "image/jpeg"},
            {".js", "application/javascript"},
            {".json", "application/json"},
            {".m4a", "audio/mp4"},
            {".mov", "video/quicktime"},
            {".mp3", "audio/mpeg"},
            {".mp4", "video/mp4"},
            {".mpeg", "video/mpeg"},
            {".ogg", "audio/ogg"},
            {".pdf", "application/pdf"},
            {".png", "image/png"},
            {".ppt", "application/vnd.ms-powerpoint"},
            {".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
            {".rar", "application/x-rar-compressed"},
            {".rtf", "application/rtf"},
            {".svg", "image/svg+xml"},
            {".tar", "application/x-tar"},
            {".txt", "text/plain"},
            {".wav", "audio/wav"},
            {".webm", "video/webm"},
            {".webp", "image/webp"},
            {".wmv", "video/x-ms-wmv"},
            {".wps", "application/vnd.ms-works"},
            {".xls", "application/vnd.ms-excel"},
            {".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
            {".xml", "text/xml"},
            {".zip", "application/zip"},
    };

    /**
     * Creates every working folder that is missing.
     */
    public static void initFolder() {
        for (String name : new String[] {AUDIO, DOWNLOAD, MAP_PRINT_SCREEN, PHOTO, UPLOAD, WRITE_NAME}) {
            folder(name).mkdirs();
        }
    }

    public static String getAudioFileDir() {
        return folder(AUDIO).getAbsolutePath();
    }

    public static String getDownloadFileDir() {
        return folder(DOWNLOAD).getAbsolutePath();
    }

    public static String getMapPrintScreenDir() {
        return folder(MAP_PRINT_SCREEN).getAbsolutePath();
    }

    public static String getPhotoFileDir() {
        return folder(PHOTO).getAbsolutePath();
    }

    public static String getUploadFileDir() {
        return folder(UPLOAD).getAbsolutePath();
    }

    public static String getWriteNameFileDir() {
        return folder(WRITE_NAME).getAbsolutePath();
    }

    /**
     * A content URI for file through the app's FileProvider, for handing files to other apps.
     */
    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * Offers file to other apps through the system chooser, titled title.
     */
    public static void shareFile(Activity activity, File file, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(getMimeType(file.getName()));
        intent.putExtra(Intent.EXTRA_STREAM, getUriForFile(activity, file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * Unpacks zipFile into destDir, replacing files already there. Returns false when the archive
     * cannot be read or written out, or when an entry would land outside destDir (such as
     * "../x"); entries before the failing one stay unpacked.
     */
    public static boolean unzipFile(File zipFile, String destDir) {
        File dest = new File(destDir);
        try (ZipFile zip = new ZipFile(zipFile)) {
            String root = dest.getCanonicalPath() + File.separator;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            byte[] buffer = new byte[8192];
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(dest, entry.getName());
                if (!target.getCanonicalPath().startsWith(root)) {
                    return false;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry);
                     OutputStream out = new BufferedOutputStream(new FileOutputStream(target))) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The MIME type for a file name from MATCH_ARRAY, or the any-type wildcard when its extension
     * is not listed.
     */
    public static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0) {
            String extension = fileName.substring(dot).toLowerCase(Locale.ROOT);
            for (String[] row : MATCH_ARRAY) {
                if (row[0].equals(extension)) {
                    return row[1];
                }
            }
        }
        return "*/*";
    }

    private static File folder(String name) {
        Context context = MainApplication.getMainApp();
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, name);
    }
}
