/*
 * Opens a local file in the QbSdk file reader. openFile starts this activity with the path as an
 * extra, and onCreate passes the path to openReader. The reader's callback closes the activity
 * once it returns a value.
 */
package com.prinodex.app.frame.download;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.MainApplication;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.ValueCallback;

import java.util.HashMap;

public class TBSWebViewFileActivity extends AppCompatActivity {
    /**
     * Built for each instance and passed to the reader under the key memuData; it names this
     * package and class and lists one menu item.
     */
    public final String jsondata = "{pkgName:\"" + MainApplication.getMainApp().getPackageName() +
            "\", className:\"com.prinodex.app.frame.download.TBSWebViewFileActivity\",menuItems:[{id:0,iconResId:2131689612,text:\"其他应用打开\"}]}";


    /**
     * 打开文件
     */
    public static void openFile(Context context, String path) {
        Intent intent = new Intent(context, TBSWebViewFileActivity.class);
        intent.putExtra("path", path);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfig.getInstance().reloadInfo();
        String path = getIntent().getStringExtra("path");
        openReader(path);
    }

    /**
     * Shows the file at path in the TBS file reader's own window.
     */
    protected void openReader(String path) {
        // The map values go to QbSdk as given; any value from the reader's callback closes this
        // activity.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("local", "false");
        map.put("style", "1");
        map.put("memuData", jsondata);
        QbSdk.openFileReader(this, path, map, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Log.e("Callback", "s:" + s);
                finish();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Reads the id extra from the returned intent and only logs it.
        String data = intent.getStringExtra("id");
        Log.e("Callback", "data:" + data);
    }
}
