/*
 * Startup screen that decides where the app goes first. onCreate shows the layout and version,
 * then a worker thread prepares the web assets, keeps the splash visible for at least 500 ms,
 * clears caches when needed and starts the chain in updateAppConfig. The chain runs in this order:
 * privacy consent, server configuration check, token refresh, smart-config update, version check,
 * and finally the login or main screen. A newer app or web package hands off to UpdateActivity,
 * whose error flag makes onResume close the splash. The privacy screen reports back through
 * onActivityResult, which resumes the chain at startToWhere.
 */
package com.prinodex.app.frame.begin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.BaseActivity;
import com.prinodex.app.frame.FullScreenActivity;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.auth.AuthService;
import com.prinodex.app.frame.config.UpdateSmartConfig;
import com.prinodex.app.frame.index.PrinodexMainActivity4SingleWeb;
import com.prinodex.app.frame.index.PrinodexTabMainActivity;
import com.prinodex.app.frame.update.UpdateActivity;
import com.prinodex.app.frame.update.action.ApkInfoLoader;
import com.prinodex.app.frame.update.action.MyAssetManager;
import com.prinodex.app.frame.update.model.ApkInfo;
import com.prinodex.app.frame.update.model.ApkVersion;
import com.prinodex.app.frame.util.CleanMessageUtil;
import com.prinodex.app.frame.util.HttpUtil;
import com.prinodex.app.frame.util.StatusBarUtils;
import com.prinodex.app.frame.util.ToastUtil;

public class SplashActivity extends BaseActivity implements FullScreenActivity {
    /**
     * Request code for the privacy screen, matched in onActivityResult.
     */
    private static final int PRIVACY = 111;
    /**
     * Shortest time, in milliseconds, the splash stays up before the startup chain runs.
     */
    private static final int MIN_SHOW_TIMES = 500; // milliseconds

    /**
     * Taken from the "COME_WHERE" extra and passed on to the main screen only when it equals
     * "notification".
     */
    private String comeWhere;
    /**
     * shows the version name
     */
    private TextView mVersionNameText;

    /**
     * Relaunches from the splash in a fresh task, finishing the caller and every activity the
     * application tracks.
     */
    public static void finishToStart(Activity activity){
        Intent intent = new Intent(activity, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
        MainApplication.getMainApp().finishAllActivity();
    }

    /**
     * The "isAliveSkip" extra makes onCreate drop this launch when the new splash is not the root
     * of its task.
     */
    public static void reStart(MainApplication mainApp){
        Intent intent = new Intent(mainApp, SplashActivity.class);
        intent.putExtra("isAliveSkip", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mainApp.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("start onResume", " clocktime " + SystemClock.currentThreadTimeMillis());
        // The error flag is cleared before finishing, so one update failure closes the splash only
        // once.
        if(UpdateActivity.isUpdateError()){
            UpdateActivity.clearError();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("start onCreate", " clocktime " + SystemClock.currentThreadTimeMillis());

        Intent intent = getIntent();

        boolean isAliveSkip = intent.getBooleanExtra("isAliveSkip", false);
        // Only launches marked by reStart are dropped; a normal launch continues even when it is
        // not the task root.
        if(!isTaskRoot()&& isAliveSkip){
            finish();
            return;
        }
        comeWhere = intent.getStringExtra("COME_WHERE");
        // The community layout has no version text, so the text view is looked up only for the
        // other layout.
        setContentView(View.inflate(this, AppConfig.isCommunity() ? R.layout.activity_splash_comm : R.layout.activity_splash, null));
        if (!AppConfig.isCommunity()) {
            mVersionNameText = findViewById(R.id.version_name);
            // A version name of "2.3" is shown as "V2.3.0".
            mVersionNameText.setText("V" + mainApp.getVersionName() + ".0");
        }
        // Disk and network work runs off the UI thread, and the whole startup chain, including the
        // activity starts, is called from this thread.
        new Thread() {
            @Override
            public void run() {

                long start = System.currentTimeMillis();

                loadingCache();

                long costTime = System.currentTimeMillis() - start;

                // keep the splash visible for at least MIN_SHOW_TIMES
                if (costTime < MIN_SHOW_TIMES) {
                    try {
                        Thread.sleep(MIN_SHOW_TIMES - costTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                initCache();
                updateAppConfig();
            }
        }.start();

        StatusBarUtils.setTransparent(this);
        StatusBarUtils.setTextDark(this,true);
        Log.e("start onCreate end", " clocktime " + SystemClock.currentThreadTimeMillis());
    }

    /**
     * Clears the cache in debug mode, or when the server's last-modify marker has changed.
     */
    private void initCache() {
        // Any non-zero debug mode clears the cache on every launch. Otherwise the server's
        // last-modify marker is compared with the value saved under "cleartTime", the cache is
        // cleared when they differ, and the new marker is then saved. If the request throws,
        // nothing is cleared or saved.
        if(mainApp.getDebugMode() != 0){
            CleanMessageUtil.clearAllCache(SplashActivity.this);
        } else {
            try {
                String lastModify = HttpUtil.getGetBody(AppConfig.getHostContextPath() + AppConfig.getWebContentPath() + AppConfig.FILE_LASTMODIFYTIME, 2, 2);

                if (!appConfig.getValue("cleartTime","").equals(lastModify)) {
                    CleanMessageUtil.clearAllCache(SplashActivity.this);
                }
                appConfig.saveValue("cleartTime", lastModify);
            } catch (Throwable e) {

            }
        }
    }

    private boolean checkToScanConfig() {
        String host = appConfig.getConfig(AppConfig.PROP_HOST);
        // A missing or empty host, or one equal to the built-in AppConfig.HOST default, means no
        // server is configured; the method returns true so the caller stops the chain.
        if (host == null || host.isEmpty() || AppConfig.HOST.equals(host)) {
            scanConfig();
            return true;
        }
        return false;
    }

    private void updateAppConfig() {

        // Consent comes first, so no network step runs until the user has agreed.
        if (!appConfig.isAgreePrivacy()) {
            skipPrivacyDialog();
            return;
        }

        if(checkToScanConfig()){
            return;
        }

        // The token refresh is fired with an empty callback, so its outcome does not affect
        // startup.
        AuthService.getInstance().getNewestToken((success, state, token)->{});

        // The version check runs in this callback, so it happens only after the smart-config
        // update finishes.
        new UpdateSmartConfig(this, () -> getVersionToUpdate(), false).updateSmartconfig();
    }

    private void getVersionToUpdate() {
        String checkUpdateUrl = AppConfig.getInstance().getPropCheckupdateUrl();
        // Any failure here, including a network error, a parse error, a missing version or a
        // non-numeric app version, falls back to init so that startup continues.
        try {

            ApkInfo apkInfo = ApkInfoLoader.parse(HttpUtil.getGetBody(checkUpdateUrl, 3, 2));
            ApkVersion w3Version = apkInfo.getW3Version();
            String w3LocalVersion = mainApp.getW3LocalVersion();
            // The web resource versions are compared part by part, so "1.10" is newer than "1.9";
            // a missing server version counts as 0.
            int w3Compare = ApkVersion.compare(w3Version.getVersion() == null ? "0" : w3Version.getVersion(), w3LocalVersion);
            ApkVersion apkVersion = apkInfo.getAppVersion();
            // The app version is compared as an integer with the version code, and an app update
            // wins over a web update: a server value of 42 against a local 41 starts the app
            // update even when the web package is also newer.
            if (Integer.parseInt(apkVersion.getVersion()) > mainApp.getVersionCode()) {
                UpdateActivity.start(apkVersion, false);
            } else if (w3Compare > 0) {
                UpdateActivity.start(w3Version, true);
            } else {
                init();
            }
        } catch (Exception e) {
            init();
        }
    }


    private void init() {
        // The saved code is overwritten at once, so the logout below happens only on the first
        // launch after an upgrade. For example, saved 40 and current 41 while logged in logs the
        // user out; a saved 0 changes nothing.
        int saveVersionCode = appConfig.getSaveVersionCode();
        int currentVersionCode = mainApp.getVersionCode();
        appConfig.setSaveVersionCode(currentVersionCode);

        if (saveVersionCode < currentVersionCode && saveVersionCode > 0 && mainApp.isLoginStatus()) {
            mainApp.resetLoginStatus();
            // The toast is posted to the UI thread because this chain starts on the splash worker
            // thread.
            runOnUiThread(() -> ToastUtil.toastLong(R.string.update_to_logout));
        }
        startToWhere();
    }

    private static void showCheckNetworkToast() {
        ToastUtil.toastLong(R.string.please_check_netword_restart);
    }

    private void scanConfig() {
        startActivity(new Intent(this, CompanyActivity.class));
        finish();
    }

    @Override
    public String text(int id) {
        return textTool.getText(id);
    }

    private void startToWhere() {

        // Also the point where the chain resumes after the privacy screen returns.
        if (!appConfig.isAgreePrivacy()) {
            skipPrivacyDialog();
            return;
        }

        skipToByLoginStatus();
    }

    private void skipPrivacyDialog() {
        Intent intent = new Intent(this, PrivacyAtivity.class);
        // Started for a result so that onActivityResult can re-read the stored consent when the
        // screen closes.
        startActivityForResult(intent, PRIVACY);
        overridePendingTransition(R.anim.nfc_in, R.anim.nfc_slient);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The privacy screen returns RESULT_OK on both agree and cancel, so consent is read from
        // appConfig; if it was refused, every tracked activity is closed.
        if (requestCode == PRIVACY) {
            if (appConfig.isAgreePrivacy()) {
                startToWhere();
            } else {
                mainApp.finishAllActivity();
            }
        }
    }

    private void skipToByLoginStatus() {
        if (!mainApp.isLoginStatus()) {
            startLoginActivity();
        } else {
            startMainActivity();
        }
    }

    private void loadingCache() {
        // A code of 0 (never saved) is no app update: a web package unpacked before init() ran stays.
        int saveVersionCode = appConfig.getSaveVersionCode();
        boolean isNewVersion = saveVersionCode > 0 && saveVersionCode != mainApp.getVersionCode();
        MyAssetManager.getInstance().initialize(mainApp, isNewVersion);
    }

    /**
     * start LoginActivity
     */
    public void startLoginActivity() {
        Intent intent = new Intent(this, LoginWebViewActivity.class);
        Intent secondIntent = getSettingIntent();
        // With a non-null second intent, both screens are launched as one stack with the second on
        // top.
        if (secondIntent != null) {
            startActivities(new Intent[] { intent, secondIntent });
        } else {
            startActivity(intent);
        }
        // After the fade transition the splash finishes, so Back never returns to it.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    public void startMainActivity() {
        Intent intent;
        if (appConfig.isOffLineMode()) {
            //离线模式
            intent = new Intent(this, PrinodexMainActivity4SingleWeb.class);
        } else {
            intent = new Intent(this, PrinodexTabMainActivity.class);
        }
        comeFromNotification(intent);
        Intent secondIntent = getSettingIntent();
        if (secondIntent != null) {
            startActivities(new Intent[] { intent, secondIntent });
        } else {
            startActivity(intent);
        }
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private void comeFromNotification(Intent intent) {
        // Only the "notification" value is forwarded to the main screen; any other origin adds no
        // extra.
        if("notification".equals(comeWhere)){
            intent.putExtra("COME_WHERE", "notification");
        }
    }

    private Intent getSettingIntent() {
        return null;
    }

}
