// Stand-in for the Aliyun push SDK's vendor-notification landing activity (a push service, not rebuilt).
// An intent carrying a "title" or "summary" extra is an opened notice: its title, summary and every other String
// extra (the payload, e.g. account, method, url, recordId) go to onSysNoticeOpened, posted to the main thread so
// that the subclass's onCreate has finished first.
package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public abstract class AndroidPopupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras == null || !(extras.containsKey("title") || extras.containsKey("summary"))) {
            return;
        }
        final String title = extras.getString("title");
        final String summary = extras.getString("summary");
        final Map<String, String> extMap = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !"title".equals(key) && !"summary".equals(key)) {
                extMap.put(key, (String) value);
            }
        }
        new Handler(Looper.getMainLooper()).post(() -> onSysNoticeOpened(title, summary, extMap));
    }

    protected abstract void onSysNoticeOpened(String title, String summary, Map<String, String> extMap);
}
