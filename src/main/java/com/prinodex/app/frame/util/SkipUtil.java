package com.prinodex.app.frame.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.begin.LoginUtil;
import com.prinodex.app.frame.begin.SplashActivity;
import com.prinodex.app.frame.index.PrinodexMainActivity4SingleWeb;
import com.prinodex.app.frame.index.PrinodexTabMainActivity;

import java.util.List;
import java.util.Locale;

/**
 * Navigation between the app's main screens and out to other apps.
 */
public class SkipUtil {

    /**
     * The activity on top of the app's stack, as MainApplication tracks it, or null when none is
     * open.
     */
    public static Activity getCurrentActivity() {
        return MainApplication.getMainApp().getTopStackActivity();
    }

    /**
     * True when this app's process is the one in the foreground.
     */
    public static boolean isRunningForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.processName.equals(context.getPackageName())) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * Opens another app: the activity className of packageName when className is given, else the
     * app's launcher activity.
     *
     * @return false when the app or the activity is not installed
     */
    public static boolean openApp(Activity activity, String packageName, String className) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        Intent intent;
        if (TextUtils.isEmpty(className)) {
            intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) {
                return false;
            }
        } else {
            intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setComponent(new ComponentName(packageName, className));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * An intent for a URL that another app handles: tel: opens the dialer, sms:, smsto: and
     * mailto: a message or mail composer, market: the app store and geo: a map. Any other URL,
     * web pages included, gives null.
     */
    public static Intent parseUrl(String url) {
        if (url == null) {
            return null;
        }
        String lower = url.trim().toLowerCase(Locale.ROOT);
        Uri uri = Uri.parse(url.trim());
        if (lower.startsWith("tel:")) {
            return new Intent(Intent.ACTION_DIAL, uri);
        }
        if (lower.startsWith("sms:") || lower.startsWith("smsto:") || lower.startsWith("mailto:")) {
            return new Intent(Intent.ACTION_SENDTO, uri);
        }
        if (lower.startsWith("market:") || lower.startsWith("geo:")) {
            return new Intent(Intent.ACTION_VIEW, uri);
        }
        return null;
    }

    /**
     * Starts the app over from the splash screen in a fresh task and closes every open screen.
     */
    public static void restart(Activity activity) {
        SplashActivity.finishToStart(activity);
    }

    /**
     * Goes back to the main screen of the current mode, closing the screens above it.
     */
    public static void skipToRoot(Activity activity) {
        activity.startActivity(getSkipToRootIntent(activity));
        if (!isRootActivity(activity)) {
            activity.finish();
        }
    }

    /**
     * An intent that brings the main screen of the current mode to the front, above nothing: the
     * tab screen online, the single web screen offline.
     */
    public static Intent getSkipToRootIntent(Context context) {
        Intent intent = new Intent(context, getRootClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Switches to online mode and opens its tab screen in a fresh task, or the login screen when
     * nobody is logged in.
     */
    public static void startOnLineMode(Activity activity) {
        startMode(activity, AppConfig.ON_LINE);
    }

    /**
     * Switches to offline mode, whose single web screen shows the local pages, in a fresh task.
     */
    public static void startOffLineMode(Activity activity) {
        startMode(activity, AppConfig.OFF_LINE);
    }

    private static void startMode(Activity activity, String mode) {
        AppConfig.getInstance().setMode(mode);
        MainApplication mainApp = MainApplication.getMainApp();
        if (AppConfig.ON_LINE.equals(mode) && !mainApp.isLoginStatus()) {
            LoginUtil.skipToLogin(activity);
        } else {
            Intent intent = new Intent(activity, getRootClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
        activity.finish();
    }

    private static Class<?> getRootClass() {
        return AppConfig.getInstance().isOffLineMode() ? PrinodexMainActivity4SingleWeb.class : PrinodexTabMainActivity.class;
    }

    private static boolean isRootActivity(Activity activity) {
        return activity.getClass() == getRootClass();
    }
}
