/*
 * Checks the path, builds a Uri for the file through FileUtil and sends an ACTION_VIEW intent
 * typed by the MIME type of the file name, granting the receiving app read access to that Uri. The
 * intent is started from the top activity when there is one, else from the application. A null or
 * missing path and the case where no app handles the type each end in a toast, not an exception.
 */
package com.prinodex.app.frame.download;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.util.FileUtil;
import com.prinodex.app.frame.util.ToastUtil;

import java.io.File;

/**
 * Opens a downloaded file with the app that handles its type.
 */
public class OpenFiles {

    public static void openFile(String filePath) {
        File file = filePath == null ? null : new File(filePath);
        if (file == null || !file.exists()) {
            ToastUtil.toastLong(R.string.file_not_exist);
            return;
        }
        MainApplication app = MainApplication.getMainApp();
        Activity top = app.getTopStackActivity();
        Context context = top != null ? top : app;
        Uri uri = FileUtil.getUriForFile(context, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, FileUtil.getMimeType(file.getName()));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Starting an activity from the application context, not an activity, needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (top == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtil.toastLong(R.string.cannot_open_please_install_support_app);
        }
    }
}
