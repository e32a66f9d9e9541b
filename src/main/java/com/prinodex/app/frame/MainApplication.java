/*
 * Boots the app process and holds app-wide state for other classes, reached through the static
 * instance from getMainApp. onCreate sets up the LitePal database, config, language, a fixed GMT+8
 * default time zone and package info, then calls initApp only when privacy consent is stored.
 * initApp starts the mini-program SDK in every process, and crash reporting, map consent, WebView
 * debugging, HTTP, downloaders, IM and the image engine only where the app name lacks "unimp".
 * Login state lives both in fields and in AppConfig keys; the logout paths clear both, plus token
 * and cookies.
 */
package com.prinodex.app.frame;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.services.core.ServiceSettings;
import com.liulishuo.filedownloader.FileDownloader;
import com.luck.picture.lib.config.PictureSelectionConfig;
import com.prinodex.app.frame.auth.AuthService;
import com.prinodex.app.frame.badge.BadgeUtil;
import com.prinodex.app.frame.begin.LoginWebViewActivity;
import com.prinodex.app.frame.index.PrinodexTabMainActivity;
import com.prinodex.app.frame.language.TextTool;
import com.prinodex.app.frame.message.push.PushContext;
import com.prinodex.app.frame.paint.GlideEngine;
import com.prinodex.app.frame.update.action.ApkInfoLoader;
import com.prinodex.app.frame.update.api.UpdateMessageHandler;
import com.prinodex.app.frame.util.ApkUtil;
import com.prinodex.app.frame.util.CookieUtil;
import com.prinodex.app.frame.util.DialogUtil;
import com.prinodex.app.frame.util.FileUtil;
import com.prinodex.app.frame.util.SkipUtil;
import com.prinodex.app.frame.util.ToastUtil;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.smtt.sdk.QbSdk;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.cookie.CookieJarImpl;
import com.zhy.http.okhttp.cookie.store.PersistentCookieStore;

import io.dcloud.common.util.RuningAcitvityUtil;
import io.dcloud.feature.sdk.DCSDKInitConfig;
import io.dcloud.feature.sdk.DCUniMPSDK;
import io.dcloud.feature.sdk.MenuActionSheetItem;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import okhttp3.OkHttpClient;

import org.litepal.LitePal;
import org.wlf.filedownloader.FileDownloadConfiguration;

public class MainApplication extends MultiDexApplication {

    /**
     * Values stored under "pic_quality"; getPictureQuality falls back to the compress value "1"
     * when nothing is saved.
     */
    public static final String PICTURE_QUALITY_ORIGINAL = "0";

    public static final String PICTURE_QUALITY_COMPRESS = "1";

    /**
     * Assigned at the start of onCreate, so getMainApp returns null before the Application has
     * been created.
     */
    private static MainApplication mainApp;


    private WindowManager windowManager;
    private AppConfig appConfig;
    /**
     * Activities are appended by addActivity in creation order, so the last entry is treated as
     * the top of the stack; only removeActivity takes entries out.
     */
    private List<Activity> activityList = new ArrayList<>();
    /**
     * Stays null if the package lookup in onCreate fails; getVersionCode and getVersionName then
     * return 0 and "".
     */
    private PackageInfo packageInfo;
    private TextTool textTool;

    /**
     * Both fields are filled by updateTicket from the stored login id, so the ticket is simply
     * that id; resetLoginStatus sets the ticket to "".
     */
    private String loginid;
    private String ticket;

    public void addActivity(Activity activity) {
        activityList.add(activity);
    }

    /**
     * Counts registered activities regardless of whether they are finishing, so this stays true
     * until each one has been removed.
     */
    public boolean isAppActivitiesAlive() {
        return activityList.size() > 0;
    }

    public void removeActivity(Activity activity) {
        activityList.remove(activity);
    }

    /**
     * Update listeners and the APK loader are cleared before finishing; only activities not
     * already finishing get finish(), and the list itself is not emptied here.
     */
    public void finishAllActivity() {
        ApkUtil.clearUpdateListener();
        ApkInfoLoader.clear();
        for (Activity activity : activityList) {
            if (null != activity && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    public List<Activity> getActivityStack() {
        return activityList;
    }

    /**
     * Returns the most recently added activity, or null when none is registered.
     */
    public Activity getTopStackActivity() {
        if (null != activityList && !activityList.isEmpty()) {
            return activityList.get(activityList.size() - 1);
        }
        return null;
    }


    public static final String LOGIN_USERNAME = "login_username";
    /**
     * Reads the name written by saveLoginInformation; "" when no one has logged in.
     */
    public String getUserName() {
        return AppConfig.getInstance().getValue(LOGIN_USERNAME, "");
    }

    private static final String LOGIN_ISOPENDEBUGCHOOSE = "isopendebugchoose";
    public boolean isOpenDebugChoose() {
        return AppConfig.getInstance().getBooleanValue(LOGIN_ISOPENDEBUGCHOOSE, false);
    }

    public void setOpenDebugChoose(boolean flag) {
        // The flag is saved as the text "true" or "false" because saveValue takes a string.
        AppConfig.getInstance().saveValue(LOGIN_ISOPENDEBUGCHOOSE, ""+flag);
    }
    public static final String LOGIN_LOGINID = "login_loginid";
    public String getLoginID() {
        return AppConfig.getInstance().getValue(LOGIN_LOGINID, "");
    }

    /**
     * The key text must stay exactly as written, or timestamps saved earlier are no longer found.
     */
    private static final String LOGIN_TIMESTAMP = "login_timestemp";
    public void setLoginTimestamp(String timestamp) {
        AppConfig.getInstance().saveValue(LOGIN_TIMESTAMP, timestamp);
    }
     public String getLoginTimestamp() {
         return AppConfig.getInstance().getValue(LOGIN_TIMESTAMP, "");
     }

    private UpdateMessageHandler updateHandler;

    public UpdateMessageHandler getUpdateHandler() {
        return updateHandler;
    }
    public void setUpdateHandler(UpdateMessageHandler handler) {
        updateHandler = handler;
    }

    /**
     * Walks the running processes looking for this pid; returns null when no entry matches, and an
     * exception on one entry is printed while the scan continues.
     */
    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            try {
                if (appProcess.pid == pid) {
                    return appProcess.processName;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * MultiDex.install runs before super.attachBaseContext so classes in secondary dex files can
     * load during the rest of startup.
     */
    protected void attachBaseContext(Context base) {
        //安装多dex
        MultiDex.install(base);
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first so that helpers run later in startup can already reach the instance through
        // getMainApp.
        mainApp = this;
        //初始化数据库
        LitePal.initialize(this);

        //配置文件初始化
        appConfig = AppConfig.getInstance();

        //设置本地化
        initLanguage();

        // Replaces the process-wide default time zone, so date formatting that uses the default
        // zone follows GMT+8 whatever the device setting is; a failure is only printed.
        try {
            TimeZone timeZone;
            timeZone = TimeZone.getTimeZone("GMT+8");
            TimeZone.setDefault(timeZone);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        PackageManager packageManager = getPackageManager();
        try {
            // Flags 0 fetch only basic fields, which is all that is used here: versionCode and
            // versionName.
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //是否同意隐私政策
        if(!appConfig.isAgreePrivacy()) { //不同意隐私政策
            // Returning here leaves only the database, config, language, time zone and package
            // info ready; none of the SDKs in initApp are started.
            return;
        }

        //app初始化
        initApp();
    }

    /**
     * 给当前进程 pid，获取进程名
     *
     * @param pid 进程id
     * @return 进程名
     */
    private static String getProcessName(int pid) {
        // Reads the first line of /proc/<pid>/cmdline; the name there ends with NUL bytes, which
        // trim removes because they are below the space character, e.g. "pkg:remote\0" becomes
        // "pkg:remote". Any failure yields null.
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

    public void initApp() {

        // The mini-program SDK is set up in every process; everything after the name check is
        // skipped in processes whose app name contains "unimp".
        uniMPInit();

        if(!RuningAcitvityUtil.getAppName(getBaseContext()).contains("unimp") ) {

            Context context = getApplicationContext();
            // 获取当前包名
            String packageName = context.getPackageName();
            // 获取当前进程名
            String processName = getProcessName(android.os.Process.myPid());
            // 设置是否为上报进程
            CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
            // Crash data is uploaded only from the main process, that is when the process name
            // equals the package name, or when the name could not be read.
            strategy.setUploadProcess(processName == null || processName.equals(packageName));
            // 初始化Bugly
            CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false, strategy);

            //高徳地図
            // 在使用 SDK 各组间之前必须先调用 updatePrivacyShow 和 updatePrivacyAgree 设置隐私合
            AMapLocationClient.updatePrivacyShow(this, true, true);
            // Consent is passed as granted because initApp is reached from onCreate only after the
            // privacy agreement was stored; the location client and the search services each need
            // their own pair of calls.
            AMapLocationClient.updatePrivacyAgree(this, true);
            ServiceSettings.updatePrivacyShow(this, true, true);
            ServiceSettings.updatePrivacyAgree(this, true);

            String currentProcessName = getCurrentProcessName(this);

            Log.e("main onCreate", currentProcessName);
            // 仅在主进程中按调试模式开启WebView调试
            if (Build.VERSION.SDK_INT >= 19) {
                // A colon marks a sub-process name such as "pkg:remote", so WebView debugging is
                // switched on only in the main process and only when debug mode is nonzero.
                if (currentProcessName.indexOf(":") < 0) {
                    WebView.setWebContentsDebuggingEnabled(getDebugMode() != 0);
                }
            }
            // Creates folders, restores a saved login, installs the cookie-backed HTTP client and
            // download library, then starts X5.
            initialize();

            //断点下载+上传
            initFileDownloader();

            //初始化PushContext
            initOpenIM();

            // Sets the static image engine the picture selector uses for every selection screen.
            PictureSelectionConfig.imageEngine = GlideEngine.createGlideEngine();
        }
    }

    private void uniMPInit() {

        // The single custom menu item carries id "gy", which the click callback below matches on.
        MenuActionSheetItem item = new MenuActionSheetItem("关于", "gy");
        List<MenuActionSheetItem> items = new ArrayList<>();
        items.add(item);
        //胶囊按钮上面的信息改变。菜单自定义
        DCSDKInitConfig config = new DCSDKInitConfig
                .Builder()
                .setCapsule(true)
                .setMenuDefFontSize("16px")
                .setMenuActionSheetItems(items)
                .build();
        DCUniMPSDK.getInstance().initialize(this, config);
        // The callback receives the mini-program appid and the clicked item id; only "gy" is
        // handled, toasting the "name" field of that mini-program's version info, and any other id
        // does nothing.
        DCUniMPSDK.getInstance().setDefMenuButtonClickCallBack(
                (String appid, String id) -> {
                    switch (id) {
                        case "gy":
                            // 点击了关于菜单项
                            ToastUtil.toastLong("小程序版本信息为： "+ DCUniMPSDK.getInstance().getAppVersionInfo(appid).optString("name"));
                            break;
                    }
                });
    }

    public void initLanguage() {
        // TextTool must be given the resources before getInstance is used.
        TextTool.init(getResources());
        textTool = TextTool.getInstance();
    }


    public static MainApplication getMainApp() {
        return mainApp;
    }

    public void setTextTool(TextTool textTool) {
        this.textTool = textTool;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android calls onTerminate only in emulated process environments, so on a device this
        // release is not reached when the process is killed.
        releaseFileDownloader();
    }

    private static final String DEBUG_MODE = "debug_mode";
    /**
     * Last mode read or set; used as the fallback when AppConfig has no saved "debug_mode", and
     * shared by all callers because it is static.
     */
    private static int debugMode = 0;
    /**
     * Held only in memory, so it resets to false on every process start.
     */
    private boolean buildwar = false;

    public boolean isBuildWar() {
        // Both must hold: with debug mode 2 and the flag set it returns true; changing the mode to
        // 1 makes it false without clearing the flag, so switching back to 2 restores true.
        boolean flag = getDebugMode() == 2;
        return flag && buildwar;
    }

    public void setBuildWar(boolean value) {
        boolean flag = getDebugMode() == 2;
        // Outside debug mode 2 the call is ignored and the previous value is kept.
        if(flag) buildwar = value;
    }

    public int getDebugMode() {
        // Rereads AppConfig on every call, so a value saved by setDebugMode or elsewhere is seen
        // immediately.
        debugMode = AppConfig.getInstance().getIntValue(DEBUG_MODE, debugMode);
        return debugMode;
    }

    public void setDebugMode(int value) {
        AppConfig.getInstance().saveValue(DEBUG_MODE, ""+value);
        debugMode = value;
    }


    private void initialize() {
        FileUtil.initFolder();
        windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);

        // "login_status" holds "0" after a login and "1" after resetLoginStatus; -1 means it was
        // never saved. Only "0" restores the in-memory flag and the ticket.
        int savedLoginStatus = AppConfig.getInstance().getIntValue("login_status", -1);
        if(savedLoginStatus == 0) { //已登录
            setLoginStatus(true);
            updateTicket();
        }

        //初始化cookie
        PersistentCookieStore myCookieStore = CookieUtil.initCookieStore(this);
        CookieJarImpl cookieJar = new CookieJarImpl(myCookieStore);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .build();
        OkHttpUtils.initClient(okHttpClient);

        // This library and the one set up in initFileDownloader are separate download libraries,
        // each needing its own setup.
        FileDownloader.setup(this);

        try {
            // X5 setup errors are caught so a failure there does not stop startup.
            tbsX5Init();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public String getDeviceInfo() {
        return  "手机型号:" + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + ",系统版本:"
                + "Android " + android.os.Build.VERSION.RELEASE + ",SDK版本:" + android.os.Build.VERSION.SDK_INT;
    }

    private void tbsX5Init() {
        QbSdk.PreInitCallback cb = new QbSdk.PreInitCallback() {
            @Override
            public void onViewInitFinished(boolean arg0) {
                // x5内核初始化完成的回调
                Log.d("app", " onViewInitFinished is " + arg0);
            }
            @Override
            public void onCoreInitFinished() {
            }
        };
        QbSdk.initX5Environment(getApplicationContext(), cb);
        QbSdk.setDownloadWithoutWifi(true);//非wifi条件下允许下载X5内核
    }

    public String getW3LocalVersion() {
        // "1.0" is returned until a version has been saved.
        return AppConfig.getInstance().getValue("ver_w3local", "1.0");
    }

    public void setW3LocalVersion(String value) {
        AppConfig.getInstance().saveValue("ver_w3local", value);
    }

    public String getPictureQuality() {
        return AppConfig.getInstance().getValue("pic_quality", PICTURE_QUALITY_COMPRESS);
    }

    public void setPictureQuality(String value) {
        AppConfig.getInstance().saveValue("pic_quality", value);
    }

    public int getVersionCode() {

       return packageInfo != null ? packageInfo.versionCode : 0;

    }

    public String getVersionName() {
        if (packageInfo != null) {
            return packageInfo.versionName;
        }
        return "";
    }

    /**
     * Each overload ignores a null userid. Otherwise it sets the login flag, saves id, name and
     * "login_status" "0", then calls updateTicket so the ticket matches the new id. This one also
     * saves the IM account, the four-argument form adds the password, and the two-argument form
     * saves the IM account as "".
     */
    public void saveLoginInformation(String userid, String username, String im_account) {
        if(userid != null) {
            setLoginStatus(true);
            AppConfig.getInstance().saveValue(LOGIN_LOGINID, userid);
            AppConfig.getInstance().saveValue(LOGIN_USERNAME, username);
            AppConfig.getInstance().saveValue("im_account", im_account);
            AppConfig.getInstance().saveValue("login_status", "0");
            updateTicket();
        }
    }

    public void saveLoginInformation(String userid, String username, String im_account, String pwd) {
        if(userid != null) {
            setLoginStatus(true);
            AppConfig.getInstance().saveValue(LOGIN_LOGINID, userid);
            AppConfig.getInstance().saveValue(LOGIN_USERNAME, username);
            AppConfig.getInstance().saveValue("im_account", im_account);
            AppConfig.getInstance().saveValue("login_status", "0");
            AppConfig.getInstance().saveValue("login_pwd", pwd);
            updateTicket();
        }
    }
    public void saveLoginInformation(String userid, String username) {
        if(userid != null) {
            setLoginStatus(true);
            AppConfig.getInstance().saveValue(LOGIN_LOGINID, userid);
            AppConfig.getInstance().saveValue(LOGIN_USERNAME, username);
            AppConfig.getInstance().saveValue("im_account", "");
            AppConfig.getInstance().saveValue("login_status", "0");
            updateTicket();
        }
    }
    /**
     * The ticket is the stored login id itself; if reading throws, the exception is printed and
     * the old values remain.
     */
    public void updateTicket() {
        try {
            loginid = AppConfig.getInstance().getValue(LOGIN_LOGINID, "");
            ticket = loginid;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Generated once with a random UUID and saved, so later calls return the same id until the
     * stored value is removed.
     */
    public String getDeviceUuid() {
        String deviceid = AppConfig.getInstance().getValue("deviceid", "");
        if(TextUtils.isEmpty(deviceid)) { //首次产生
            deviceid = UUID.randomUUID().toString();
            AppConfig.getInstance().saveValue("deviceid", deviceid);
        }
        return deviceid;
    }


    private static final String KEY_ISFIRSTSTART = "isFirstStart";
    /**
     * Compares the saved version name with the current one. E.g. saved "2.0" while running "2.1":
     * it saves "2.1" and returns true, and the next call returns false. An empty saved value
     * counts as a first start.
     */
    public boolean isFirstStart() {
        String isFirstStart = AppConfig.getInstance().getValue(KEY_ISFIRSTSTART, "");
        if(!TextUtils.isEmpty(isFirstStart)) {
            String versionName = packageInfo.versionName;
            if(versionName.equals(isFirstStart)) return false;
        }
        AppConfig.getInstance().saveValue(KEY_ISFIRSTSTART, packageInfo.versionName);
        return true;
    }



    private PrinodexTabMainActivity main;

    public void setMain(PrinodexTabMainActivity mainActivity) {
        main = mainActivity;
    }

    public PrinodexTabMainActivity getMain() {
        return main;
    }

    public void resetLoginStatus() {
        setLoginStatus(false);
        // Read before "im_account" is overwritten below, so the IM logout thread still gets the
        // account that was logged in.
        final String account = getImLoginID();
        //清除角标
        BadgeUtil.setShortcutBadgeAndTabBadge(this, AppConfig.getInstance().getImIndex(), "0");

        // "1" marks logged out, so initialize will not restore the login on the next start.
        AppConfig.getInstance().saveValue("login_status", "1");
        AppConfig.getInstance().saveValue("im_account", "");
        mainApp.setLoginTimestamp("");
        AuthService.getInstance().removeToken();
        setTicket("");
        DialogUtil.setLoadingDialog(null);
        if ( AppConfig.getInstance().isOpenImMode() ) {

            // The IM logout runs on a new thread and may finish after this method has returned and
            // the cookies are cleared.
            new Thread() {
                public void run() {
                    setLoginStatus(false);
                    //注销IM
                    PushContext.logout(MainApplication.this, account);
                }
            }.start();
        }

        //清除cookie
        CookieUtil.clearCookie();
    }

    private boolean loginStatus;
    public boolean isLoginStatus() {
        return loginStatus;
    }

    public void setLoginStatus(boolean loginStatus) {
        this.loginStatus = loginStatus;
    }

    private static final String AREA = "area";
    public void setArea(String area) {
        AppConfig.getInstance().saveValue(AREA, area);
    }

    public String getArea() {
        return AppConfig.getInstance().getValue(AREA, "");
    }


    /**
     * Null until updateTicket or setTicket has run.
     */
    public String getTicket() {
        return ticket;
    }

    /**
     * 获取urlEncode后的票据 传递至url时需要
     */
    public String getEncodeTicket() {
        // Encodes as UTF-8 form data, e.g. "a b" becomes "a+b"; if encoding throws, the value is
        // returned unencoded.
        String ticket = getTicket();
        try {
            ticket = URLEncoder.encode(ticket, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ticket;
    }

    public void setTicket(String value) {
        ticket = value;
    }

    private void initFileDownloader() {
        // 1.create FileDownloadConfiguration.Builder
        FileDownloadConfiguration.Builder builder = new FileDownloadConfiguration.Builder(this);
        // 2.config FileDownloadConfiguration.Builder 配置FileDownloader
        builder.configFileDownloadDir(FileUtil.getDownloadFileDir());// config the download path
        builder.configDownloadTaskSize(3);// config the size of download task at the same time
        builder.configRetryDownloadTimes(5);// 失败重试次数
        builder.configDebugMode(false);// disable the debug mode
        builder.configConnectTimeout(25000);// config connect timeout
        // 3.init FileDownloader with the configuration
        org.wlf.filedownloader.FileDownloader.init(builder.build());
    }

    private void releaseFileDownloader() {
        org.wlf.filedownloader.FileDownloader.release();
    }

    public void initOpenIM() {
        // PushContext is initialized only in open IM mode; resetLoginStatus checks the same mode
        // before logging out of IM.
        if (!AppConfig.getInstance().isOpenImMode()) {
            return;
        }
        PushContext.init(this);
    }

    public String getImLoginID() {
        return AppConfig.getInstance().getValue("im_account", "");
    }

    public String getPWD() {
        return AppConfig.getInstance().getValue("login_pwd", "");
    }


    /**
     * Switches to online mode and clears the login before the login screen starts; NEW_TASK with
     * CLEAR_TASK removes every activity of the task, and the "logout" extra is set on the intent.
     */
    public void signOffActivity(Activity activity) {
        AppConfig.getInstance().setMode("online"); //退出登录，更换为线上方式
        resetLoginStatus();

        Intent i = new Intent(this, LoginWebViewActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("logout", "logout");
        activity.startActivity(i);
        activity.finish();
    }

    /**
     * Finishes the given activity first, then every registered one that is not already finishing.
     */
    public void exit(Activity activity) {
        activity.finish();
        finishAllActivity();
    }

    public void askExit(Activity activity) {
        // The dialog is shown on SkipUtil's current activity, while the activity passed in is the
        // one finished on confirm.
        AlertDialog.Builder builder = (new AlertDialog.Builder(SkipUtil.getCurrentActivity()));
        builder.setMessage(R.string.exit_app);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(R.string.sure, (dialog, which) -> exit(activity));
        builder.show();
    }

    /**
     * 注销
     */
    public void logout() {
        // Texts come from textTool so they follow the language set in initLanguage; the dialog
        // cannot be cancelled, and confirming signs off whichever activity is current at click
        // time.
        AlertDialog dialog = new AlertDialog.Builder(SkipUtil.getCurrentActivity())
                .setMessage(textTool.getText(R.string.log_out)
                        + "?").setPositiveButton(textTool.getText(R.string.sure),
                        (dialog1, which) -> {
                            mainApp.signOffActivity(SkipUtil.getCurrentActivity());
                            dialog1.dismiss();
                        })
                .setNegativeButton(textTool.getText(R.string.cancel),
                        (dialog1, which) -> dialog1.dismiss())
                .create();
        dialog.setCancelable(false);
        dialog.show();
    }

}
