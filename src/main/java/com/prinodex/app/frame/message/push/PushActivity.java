/*
 * Relay activity for notification clicks that carry the push payload as JSON in the fragment of
 * the intent's data URI. It closes at once when no user is logged in, the intent or URI is
 * missing, the JSON fails to parse, or the payload's account differs from the current IM login ID.
 * Otherwise a "popup" payload is reported to the server as read on a background thread and opens a
 * web view. Any other method brings the user to the tab main screen. Each path ends with finish(),
 * so this activity does not stay on screen.
 */
package com.prinodex.app.frame.message.push;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.badge.BadgeUtil;
import com.prinodex.app.frame.index.PrinodexTabMainActivity;
import com.prinodex.app.frame.util.GsonUtils;
import com.prinodex.app.frame.util.HttpUtil;
import com.prinodex.app.frame.util.SkipUtil;
import com.prinodex.app.frame.web.activity.PrinodexWebViewActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通知栏点击之后跳转的中间页
 * 未登录，直接关闭
 * 已登录，按推送方式打开webview或跳转到主导航
 *
 */
public class PushActivity extends Activity {
    private MainApplication mainApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainApp = MainApplication.getMainApp();

        if(!mainApp.isLoginStatus()){ //判断登录
            finish();
            return;
        }

        if(getIntent() == null){
            finish();
            return;
        }

        Uri url = getIntent().getData();
        if(url == null){
            finish();
            return;
        }
        // The payload is the part after '#', e.g. a data URI ending in
        // #{"account":"a","method":"popup"} yields that JSON; a URI without a fragment gives null
        // here.
        String intentJson = url.getFragment();
        Log.e("XGPush intentJson", String.valueOf(intentJson));
        PushParam param = null;
        try {
            param = GsonUtils.jsonToEntity(intentJson, PushParam.class);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("pase info","message error");
        }
        if(param == null){
            finish();
            return;
        }
        String account = param.getAccount();
        // Only pushes addressed to the logged-in account are acted on, and the IM tab flag is set
        // for both methods.
        if (!TextUtils.isEmpty(account)&& account.equals(mainApp.getImLoginID())){
            BadgeUtil.setShowImTab(true);
            if ("popup".equals(param.getMethod())){
                BadgeUtil.notifyOpen(this);
                // The read notice runs on its own thread, so opening the web view does not wait
                // for the server.
                notifyServerHasRead(account,String.valueOf(param.getRecordId()));
                skipToWebView(param);
            }else{
                BadgeUtil.notifyClick(this);
                skipToIndexImTab(param);
            }
        }else {
            finish();
        }
    }





    /**
     * @param param
     * @Description: 打开推送方式为弹出webview，打开webview
     */
    private void skipToWebView(PushParam param) {
        Intent intent = new Intent(this,PrinodexWebViewActivity.class);
        intent.putExtra("COME_WHERE", "notification");
        intent.putExtra("url", param.getUrl());
        intent.putExtra("title", "");
        startActivity(intent);
        finish();
    }

    /**
     * 跳转到IM主界面
     * @param param
     * @Description: 如果当前app没有启动，直接去导航页跳转，
     * 				如果已经启动了且顶层不是主界面，回到主界面
     */
    private void skipToIndexImTab(PushParam param) {
        PackageManager packageManager = mainApp.getPackageManager();
        String packageName =  mainApp.getPackageName();

        // Chooses between a cold start through the launcher intent and returning to the main
        // screen of the running app.
        if(!isAppAlive(packageName)){//没启动
            startActivity(packageManager.getLaunchIntentForPackage(packageName));
            finish();
        }else{// 已经启动了，顶层是主界面则不处理
            Activity topStackActivity = mainApp.getTopStackActivity();
            // When the main tab screen is already on top nothing is started; any other top,
            // including null, gets the root intent from SkipUtil.
            if(topStackActivity != null && topStackActivity instanceof PrinodexTabMainActivity){
            }else {// 顶层不是主界面，回到主界面
                startActivity(SkipUtil.getSkipToRootIntent(this));
            }
            finish();
        }
    }



    /**
     * 通知服务端消息已读
     * @param account
     * @param recordId
     */
    private void notifyServerHasRead(String account, String recordId) {
        // A separate thread sends the read notice off the main thread because HttpUtil.getPostBody
        // hands back the response body directly; the response is only logged.
        new Thread(){
            @Override
            public void run() {
                String url = AppConfig.getHostContextPath() + AppConfig.INFO_READ_URL;
                Map<String,String> map = new HashMap<>();
                map.put("account",account);
                map.put("recordId",recordId);
                Log.e("XGPush infoRead push", url + "|| account="+account+"; recordId="+recordId);
                String infoReadResponse = HttpUtil.getPostBody(map, url);
                Log.e("XGPush infoRead resp",infoReadResponse);
            }
        }.start();
    }


    /**
     * Same process-name check as NotificationSkip.isAppAlive: true when any running process name
     * equals the package name.
     */
    public static boolean isAppAlive(String packageName){
        ActivityManager activityManager =
                (ActivityManager) MainApplication.getMainApp().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos
                = activityManager.getRunningAppProcesses();
        for(int i = 0; i < processInfos.size(); i++){
            if(processInfos.get(i).processName.equals(packageName)){
                Log.e("NotificationLaunch",
                        String.format("the %s is running, isAppAlive return true", packageName));
                return true;
            }
        }
        Log.e("NotificationLaunch",
                String.format("the %s is not running, isAppAlive return false", packageName));
        return false;
    }


}
