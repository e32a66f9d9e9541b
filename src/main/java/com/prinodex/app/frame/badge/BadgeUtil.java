package com.prinodex.app.frame.badge;

import android.content.Context;
import android.text.TextUtils;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.index.PrinodexTabMainActivity;

import me.leolin.shortcutbadger.ShortcutBadger;

public class BadgeUtil {

    private static boolean showImTab;
    /**
     * One-shot flag: returns true once after setShowImTab(true), then resets, so later calls
     * return false until it is set again.
     */
    public static boolean showImTab(){
        if(showImTab){
            showImTab = false;
            return true;
        }else{
            return false;
        }

    }

    public static void setShowImTab(boolean showImTab){
        BadgeUtil.showImTab = showImTab;
    }

    public static void notifyOpen(Context context) {
        // Passes -1 to addBadge and uses its return value as the new count for the IM tab and the
        // launcher icon.
        int count = AppConfig.getInstance().addBadge(-1);
        BadgeUtil.setImTabBadge(context, count, "");
    }

    public static void notifyClick(Context context) {
        int count = AppConfig.getInstance().addBadge(-1);
        BadgeUtil.setShortcutBadger(context, count);
    }



    public static void setImTabBadge(Context context, int count, String content) {
        AppConfig.getInstance().setBadge(count);

        BadgeUtil.setTabBadge(context, AppConfig.getInstance().getImIndex(), count, content);

        BadgeUtil.setShortcutBadger(context, count);
    }


    public static void setTabBadge(Context context, int index, int count) {
        setTabBadge(context, index, count, "");
    }

    public static void setTabBadge(Context context, int index, int count, String content) {
        // A negative index means there is no such tab, so nothing is stored or shown.
        if (index < 0) {
            return;
        }

        AppConfig.getInstance().setBadge(index, "" + count);
        PrinodexTabMainActivity.updateBadge(index, count, content);
    }


    public static void setTabBadge(Context context, int index, String count) {
        if (index < 0) {
            return;
        }
        AppConfig.getInstance().setBadge(index, count);
        PrinodexTabMainActivity.updateBadge(index, count, null);
    }


    public static void setShortcutBadgeAndTabBadge(Context context, int index, String countStr) {
        setShortcutBadgeAndTabBadge(context, index, countStr, null);
    }

    /**
     * 设置快捷图标的badge以及tab的badge数字
     *
     * @param context
     * @param index
     * @param countStr
     */
    public static void setShortcutBadgeAndTabBadge(Context context, int index, String countStr, String content) {
        int count;
        try {
            // Null or empty means 0. A value that is not a number, such as "99+", falls back to
            // 99.
            count = TextUtils.isEmpty(countStr) ? 0 : Integer.parseInt(countStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            count = 99;
        }
        AppConfig.getInstance().setBadge(count);

        BadgeUtil.setShortcutBadger(context, count);

        BadgeUtil.setTabBadge(context, index, count, content);
    }


    public static void setShortcutBadger(Context context, int count) {
        // Zero or a negative count clears the launcher badge instead of applying a number.
        if (count <= 0) {
            ShortcutBadger.removeCount(context);
        } else {
            ShortcutBadger.applyCount(context, count);
        }

    }

}
