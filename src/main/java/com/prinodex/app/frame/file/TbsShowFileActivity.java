package com.prinodex.app.frame.file;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.prinodex.app.frame.R;
import com.prinodex.app.frame.download.TBSWebViewFileActivity;
import com.prinodex.app.frame.util.image.ImageUtil;
import com.tencent.smtt.sdk.TbsReaderView;

/**
 * The document viewer the download screens open, with a count of the viewers now open. A file with
 * a watermark is shown on this screen, titled with its name, by TBS's embedded reader under the
 * watermark; one without is handed on to TBSWebViewFileActivity's TBS file reader.
 */
public class TbsShowFileActivity extends TBSWebViewFileActivity {
    /**
     * Viewers created and not yet destroyed.
     */
    public static int openCount = 0;
    private TbsReaderView readerView;

    public static void openFile(Activity activity, String path, String fileName, String fileType, String watermark) {
        Intent intent = new Intent(activity, TbsShowFileActivity.class);
        intent.putExtra("path", path);
        intent.putExtra("fileName", fileName);
        intent.putExtra("fileType", fileType);
        intent.putExtra("watermark", watermark);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        openCount++;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void openReader(String path) {
        String watermark = getIntent().getStringExtra("watermark");
        if (TextUtils.isEmpty(watermark)) {
            super.openReader(path);
            return;
        }
        // FLAG_SECURE blocks screenshots and screen recording while the watermark shows.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_tbs_show_file);
        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("fileName"));
        findViewById(R.id.left).setOnClickListener(v -> finish());
        findViewById(R.id.right).setVisibility(View.GONE);
        ImageUtil.setWatermark(findViewById(R.id.watermark_view), watermark);
        readerView = new TbsReaderView(this, (actionType, args, result) -> {
        });
        // the reader goes under the watermark
        ((ViewGroup) findViewById(R.id.reader)).addView(readerView, 0);
        if (readerView.preOpen(getIntent().getStringExtra("fileType"), false)) {
            Bundle bundle = new Bundle();
            bundle.putString(TbsReaderView.KEY_FILE_PATH, path);
            bundle.putString(TbsReaderView.KEY_TEMP_PATH, getCacheDir().getPath());
            readerView.openFile(bundle);
        }
    }

    @Override
    protected void onDestroy() {
        openCount--;
        if (readerView != null) {
            readerView.onStop();
        }
        super.onDestroy();
    }
}
