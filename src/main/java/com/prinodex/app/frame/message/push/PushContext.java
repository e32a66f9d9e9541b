/*
 * Sets up the cloud push service at application start and manages which account the device is
 * bound to. init reads vendor-channel credentials from manifest meta-data through getMetaValue and
 * creates the notification channel on Android 8.0 and later. It then initializes the push SDK,
 * registers the vendor channels and the cloud channel, and binds the current IM login ID if there
 * is one. bindAccount is gated by the isOpenPush configuration flag. logout unbinds and retries on
 * failure, counting attempts in the shared static logoutCount.
 */
package com.prinodex.app.frame.message.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.huawei.HuaWeiRegister;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.register.MiPushRegister;
import com.alibaba.sdk.android.push.register.OppoRegister;
import com.alibaba.sdk.android.push.register.VivoRegister;
import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.R;

import android.graphics.Color;

public class PushContext {


    private static final String TAG = "PushContext";
    

    /**
     * @param context
     * @param metaKey
     * @return
     * @Description: 读取 meta-data : 推送配置信息
     */
    public static String getMetaValue(Context context, String metaKey) {
        Bundle metaData = null;
        String value = null;
        // A null context or key returns null without querying the package manager.
        if (context == null || metaKey == null) {
            return value;
        }
        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != ai) {
                metaData = ai.metaData;
            }
            if (null != metaData) {
                // Stored values carry the key plus '@' as a prefix, which is stripped: key "k"
                // with stored value "k@abc" returns "abc". A failed package lookup ends in the
                // catch and returns null.
                value = metaData.getString(metaKey).replace(metaKey + "@", "");
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return value;
    }


    /**
     * 创建通道，为8.0适配。
     */
    private static void createNotificationChannel(MainApplication application) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager =
                    (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel ID is built from the package name, so it is the same on every start; the
            // platform treats creating an existing channel ID as an update of its name and
            // description only.
            String channelId = "ali" + application.getPackageName();
            String channelName = application.getResources().getString(R.string.app_name);
            String channelDescription = application.getResources().getString(R.string.push_description);

            // High importance lets notifications on this channel show as heads-up. Lights and
            // vibration are set before creation because the platform fixes those channel settings
            // once the channel exists.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(channelDescription);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            // The platform reads this as alternating off and on durations in milliseconds,
            // starting with a 100 ms delay before the first vibration.
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void init(final MainApplication application){
        Log.e(TAG, "init");

        String xiaomiId = getMetaValue(application,"xiao.mi.id");
        String xiaomiKey = getMetaValue(application,"xiao.mi.key");
        String oppoKey = getMetaValue(application,"oppo.key");
        String oppoSecret = getMetaValue(application,"oppo.secret");

        createNotificationChannel(application);
        PushServiceFactory.init(application);
        // Credentials come from getMetaValue and are null when the application has no meta-data
        // bundle or the package lookup fails.
        MiPushRegister.register(application,xiaomiId,xiaomiKey);
        HuaWeiRegister.register(application);
        VivoRegister.register(application);
        OppoRegister.register(application,oppoKey,oppoSecret);
        final CloudPushService pushService = PushServiceFactory.getCloudPushService();

        // The registration result is only logged; a failure does not stop the account binding
        // below.
        pushService.register(application, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                Log.i(TAG, "init cloudchannel success" + " deviceId:" + pushService.getDeviceId());
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Log.e(TAG, "init cloudchannel failed -- errorcode:" + errorCode
                        + " -- errorMessage:" + errorMessage);
            }
        });


        String account = application.getImLoginID();
        // With no login ID nothing is bound at startup; loginDefaultAccount repeats the same
        // check-and-bind later without reinitializing anything.
        if(TextUtils.isEmpty(account)) return;
        bindAccount(application, account);
    }


    public static void loginDefaultAccount(){
        MainApplication application = MainApplication.getMainApp();
        String account = application.getImLoginID();
        if(TextUtils.isEmpty(account)) return;
        bindAccount(application, account);
    }

    public static void logout(){
        MainApplication application = MainApplication.getMainApp();
        // Unbinds the device from whatever account is bound; the login ID passed on is used only
        // in log messages, since unbindAccount takes no account.
        logout(application,application.getImLoginID());
    }


    public static void bindAccount(MainApplication application, String account) {
        // When push is switched off in the configuration, binding is skipped silently and no
        // callback runs.
        if(! AppConfig.getInstance().isOpenPush()){ //根据配置，是否关闭推送。
            return ;
        }

        Log.e(TAG, "bindAccount 设备，account：" + account);
        PushServiceFactory.getCloudPushService().bindAccount(account, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                Log.e(TAG, "bindAccount onSuccess " + response);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Log.e(TAG, "bindAccount onFailed :" + errorCode + ";" + errorMessage);
            }
        });
    }


    /**
     * Counts consecutive unbind failures. It is static, so every logout call shares it, and it
     * returns to zero on success or once the limit is reached.
     */
    private static int logoutCount = 0;

    //登出解除绑定，失败时重试。
    public static void logout(final MainApplication application, final String account){
        // Allows up to five unbind attempts: counts 0 to 4 each permit one, and the fifth failure
        // raises the count to 5, which stops the retries.
        if (logoutCount > 4){
            Log.e(TAG, "logout failed too many , account:" + account);
            logoutCount = 0; // the next logout tries again
            return;
        }
        Log.e(TAG + " logout", "logout account:" + account);
        PushServiceFactory.getCloudPushService().unbindAccount(new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                logoutCount=0;
                Log.e(TAG, "unbindAccount onSuccess " + response);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Log.e(TAG, "unbindAccount onFailed " + logoutCount + " : " + errorCode);
                logoutCount++;
                // The retry runs immediately from the failure callback with no delay, recursing
                // through this method until it succeeds or hits the limit.
                logout(application,account);
            }
        });

    }


}
