package com.prinodex.app.frame.file;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.prinodex.app.frame.download.TBSWebViewFileActivity;

/**
 * The document viewer the download screens open: TBSWebViewFileActivity's TBS file reader, with a
 * count of the viewers now open.
 */
public class TbsShowFileActivity extends TBSWebViewFileActivity {
    /**
     * Viewers created and not yet destroyed.
     */
    public static int openCount = 0;

    /**
     * The TBS reader takes the name and type from the path and shows the file in its own window,
     * so fileName, fileType and watermark are not drawn by this screen.
     */
    public static void openFile(Activity activity, String path, String fileName, String fileType, String watermark) {
        Intent intent = new Intent(activity, TbsShowFileActivity.class);
        intent.putExtra("path", path);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        openCount++;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        openCount--;
        super.onDestroy();
    }
}
