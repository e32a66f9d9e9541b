package com.prinodex.app.frame.update.action;

import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MyAssetManager {
    private static final String TAG = "MyAssetManager";
    /**
     * Created on first getInstance call.
     */
    private static MyAssetManager instance = null;
    private MainApplication mainApp;
    private boolean initialized = false;
    private String webRoot;
    /**
     * Set by any failing entry during copyFilesFromAssets and reset by initialize before each
     * copy.
     */
    private boolean copyFailed;

    private MyAssetManager() {
    }

    public static MyAssetManager getInstance() {
        if (null == instance) {
            instance = new MyAssetManager();
        }
        return instance;
    }

    public boolean isInitialized() {
        return initialized;
    }
    public String getWebRootUri() {
        if (TextUtils.isEmpty(webRoot)) {
            webRoot = Environment.getDataDirectory().getAbsolutePath()
                    + "/data/" + MainApplication.getMainApp().getPackageName()
                    + "/www/mobile";
        }

        return "file://" + webRoot;
    }

    public String getWebRootAbsolutePath() {
        // Null until getWebRootUri or initialize has set the path.
        return webRoot;
    }

    public void initialize(MainApplication app) {
        initialize(app, false);
    }

    public void initialize(MainApplication app, boolean forceRefresh) {
        this.mainApp = app;
        webRoot = Environment.getDataDirectory().getAbsolutePath()
                + "/data/" + MainApplication.getMainApp().getPackageName()
                + "/www/mobile";
        AssetManager am = app.getAssets();
        try {
            File destDir = new File(webRoot);
            // Debug mode 1 forces a fresh copy on every initialize.
            boolean isDebug = mainApp.getDebugMode() == 1;
            // The check is only whether the directory exists, so an existing tree is kept until
            // one of the other conditions holds.
            if (!destDir.exists() || isDebug || forceRefresh) {
                destDir.mkdirs();
                Log.d(TAG, "copy resource from assets to " + webRoot);
                // 复制www中的所有文件夹和文件到dest dir
                copyFailed = false;
                copyFilesFromAssets(am, "www", webRoot);
                if (copyFailed) {
                    // A web root left half copied is removed, so the next start copies it again.
                    IOUtils.deleteContents(destDir);
                    destDir.delete();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    public void copyFilesFromAssets(AssetManager am, String src, String dest) {
        try {
            String[] files = am.list(src);
            // An entry that lists children is treated as a directory and recursed into; one that
            // lists none is opened as a file.
            if (files.length > 0) {
                // 创建目标文件夹，然后递归读取文件夹下面的内容
                Log.d(TAG, "copy dir " + src + " to " + dest);
                // create dir
                File destDir = new File(dest);
                destDir.mkdirs();
                // read and write
                for (String file : files) {
                    // Asset paths and target paths grow together, so "www/css/a.css" lands at
                    // webRoot + "/css/a.css".
                    copyFilesFromAssets(am, src + File.separator + file, dest
                            + File.separator + file);
                }
            } else {
                // read and write
                Log.d(TAG, "copy file " + src + " to " + dest);
                InputStream is = am.open(src);
                FileOutputStream fo = new FileOutputStream(new File(dest));
                byte[] buffer = new byte[1024];
                int len = 0;
                // Copies in 1024-byte chunks until read returns -1.
                while ((len = is.read(buffer)) != -1) {
                    fo.write(buffer, 0, len);
                }
                fo.flush();
                is.close();
                fo.close();
            }
        } catch (Exception e) {
            // A failure is logged and flagged but does not stop the loop in the caller, so the
            // remaining entries are still copied.
            Log.e(TAG, e.toString());
            copyFailed = true;
        }
    }

}
