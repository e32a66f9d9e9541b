/*
 * Routes a tapped push payload to the right screen. skip(String) parses the JSON into a PushParam
 * and hands it to skip(PushParam). That method drops the message unless its account matches the
 * current IM login ID. Otherwise it opens a web view for the "popup" method, or brings the user to
 * the IM tab for any other method. Each exit path calls finishIfPushActivity, so a relay
 * AliPushActivity left on top of the application's activity stack is closed.
 */
package com.prinodex.app.frame.message.push;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.badge.BadgeUtil;
import com.prinodex.app.frame.index.PrinodexTabMainActivity;
import com.prinodex.app.frame.util.GsonUtils;
import com.prinodex.app.frame.util.SkipUtil;
import com.prinodex.app.frame.web.activity.PrinodexWebViewActivity;

import java.util.List;

public class NotificationSkip {
    private static final String TAG = "NotificationSkip";


    /**
     * A parse failure is caught and logged, leaving param null, so malformed JSON ends like a
     * missing payload: the relay is finished and nothing opens.
     */
    public static void skip(MainApplication mainApp,String summary){
        PushParam param = null;
        try {
            param = GsonUtils.jsonToEntity(summary, PushParam.class);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("pase info","message error");
        }
        if(param == null){
            finishIfPushActivity(mainApp.getTopStackActivity());
            return;
        }
        skip(mainApp,param);
    }


    public static void skip(MainApplication mainApp,PushParam param){
        String account = param.getAccount();

        // Rejects a push with an empty account or one addressed to another login, e.g. account "b"
        // while logged in as "a"; the relay is finished without navigating.
        if (TextUtils.isEmpty(account)|| ! account.equals(mainApp.getImLoginID())){
            finishIfPushActivity(mainApp.getTopStackActivity());
            return;
        }

        if ("popup".equals(param.getMethod())){
            skipToWebView(mainApp,param);
        }else {
            BadgeUtil.setShowImTab(true);
            skipToIndexImTab(mainApp,param);
        }
    }

    /**
     * @param topStackActivity
     * @Description: 如果顶层Activity是推送中转页 AliPushActivity，就finish
     */
    private static void finishIfPushActivity(Activity topStackActivity) {
        if (topStackActivity == null)
            return;
        if (topStackActivity instanceof AliPushActivity) {
            topStackActivity.finish();
        }
    }

    /**
     * @param param
     * @Description: 打开推送方式为弹出webview，打开webview
     */
    private static void skipToWebView(MainApplication mainApp,PushParam param) {
        Intent intent = new Intent(mainApp,PrinodexWebViewActivity.class);
        intent.putExtra("COME_WHERE", "notification");
        intent.putExtra("url", param.getUrl());
        intent.putExtra("title", "");
        // The intent is started from the application context rather than an activity, which the
        // platform only allows with FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        mainApp.startActivity(intent);
        finishIfPushActivity(mainApp.getTopStackActivity());
    }

    /**
     * 跳转到IM主界面
     * @param param
     * @Description: 如果当前app没有启动，直接去导航页跳转，
     * 如果主界面在前台，切换到IM页
     */
    private static void skipToIndexImTab(MainApplication mainApp, PushParam param) {
        PackageManager packageManager = mainApp.getPackageManager();
        String packageName =  mainApp.getPackageName();
        // The branches below choose by the stack top. Null means no activity remains. The main tab
        // screen in the foreground only switches tabs. A relay that is the only stack entry means
        // the push started the app. Anything else counts as background. Every branch but the tab
        // case opens the launcher intent tagged as coming from a notification.
        Activity topStackActivity = mainApp.getTopStackActivity();
        if(topStackActivity == null){//后台被完全移除了
            Log.d(TAG, "top is null");
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            intent.putExtra("COME_WHERE", "notification");
            mainApp.startActivity(intent);
        }else if(topStackActivity instanceof  PrinodexTabMainActivity && SkipUtil.isRunningForeground(mainApp)){
            // 主界面在前台，切换到IM页
            Log.d(TAG, "top is tabActivity");

            // The tab is switched only when the configuration has no old-style IM tab; otherwise
            // the screen stays as it is.
            if(! AppConfig.getInstance().hasOldImTab()){
                (( PrinodexTabMainActivity )topStackActivity).setCheckedFragment(AppConfig.getInstance().getImIndex());
            }

        }else if (topStackActivity instanceof AliPushActivity && mainApp.getActivityStack().size() == 1){
            // 应用已关闭，由厂商通道推送启动；打开启动页
            Log.d(TAG, "app close , start by rom push");
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            intent.putExtra("COME_WHERE", "notification");
            mainApp.startActivity(intent);
        }else{
            // 当前在后台；打开启动页
            Log.d(TAG, "app  background");
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            intent.putExtra("COME_WHERE", "notification");
            mainApp.startActivity(intent);
        }
        // Uses the top captured before navigating, so the relay is finished in every branch,
        // including the tab switch where no new activity starts.
        finishIfPushActivity(topStackActivity);
    }


    /**
     * Scans the running processes from the activity manager and returns true as soon as one
     * process name equals the given package name, logging the result either way.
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
