/*
 * Receives taps on vendor-channel push notifications and hands the payload to
 * NotificationSkip.skip, which routes the user and finishes this activity if it is still on top.
 * The payload comes either as the "message" string extra in onCreate or as an extension map in
 * onSysNoticeOpened, which is serialized to JSON first.
 */
package com.prinodex.app.frame.message.push;

import android.os.Bundle;
import android.util.Log;

import com.alibaba.sdk.android.push.AndroidPopupActivity;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.util.GsonUtils;

import java.util.Map;

/**
 * @Description: 厂商通道推送点击后的中转页
 */
public class AliPushActivity extends AndroidPopupActivity {
    private MainApplication mainApp;
    private static final String TAG = "AliPushActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        mainApp = MainApplication.getMainApp();
        // Added to the application's activity stack, and removed again in onDestroy;
        // NotificationSkip checks the top of that stack to decide whether to finish this activity.
        mainApp.addActivity(this);

        //获取厂商通道的推送消息
        String summary = getIntent().getStringExtra("message");
        NotificationSkip.skip(mainApp,summary);
    }


    @Override
    protected void onDestroy() {
        mainApp.removeActivity(this);
        super.onDestroy();
    }

    @Override
    protected void onSysNoticeOpened(String title, String content , Map<String, String> extMap) {
        Log.d("OnMiPushSysNoticeOpened", "title: "+ title + ", content: "+ content + ", extMap: " + extMap);

        String summary = GsonUtils.objToJson(extMap);
        NotificationSkip.skip(mainApp,summary);
    }
}
