/*
 * Turns status-bar text and icons dark. The stock path makes the window draw its own bar
 * background, drops the translucent-status flag and sets the light-status-bar UI flag. Two vendor
 * paths use reflection to set a vendor dark-mode flag. Both fall back to the stock path when any
 * reflective step throws, and one of them also applies the stock path after it succeeds.
 */
package com.prinodex.app.frame.them;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class JmStatusBarUtil {
    public static final String MANUFACTURER_MEIZU = "Meizu";
    public static final String MANUFACTURER_XIAOMI = "Xiaomi";

    public static void setStatusBarFontColor(Window window) {
    }

    /**
     * setSystemUiVisibility replaces the whole visibility value rather than OR-ing into it, so any
     * other system UI flags set earlier on the decor view are cleared.
     */
    private static void androidStatusBarFontColor(Window window) {
        // 取消状态栏 透明样式
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // 设置系统状态栏 字体颜色为全黑色，android sdk 需要>=23
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    private static void xiaomiStatusBarFontColor(Window window) {
        // A null window is ignored, and nothing is changed.
        if (window != null) {
            Class<? extends Window> clazz = window.getClass();
            try {
                Class<?> clazzLayoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = clazzLayoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                // The vendor field is static, so the object passed to getInt is ignored and only
                // the class is needed.
                int darkModeFlag = field.getInt(clazzLayoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                // 开启MIUI状态栏深色字体标志
                extraFlagField.invoke(window, darkModeFlag, darkModeFlag);
                // The stock flags are applied on success as well, so the standard light-status-bar
                // flag is set in both branches.
                androidStatusBarFontColor(window);
            } catch (Exception e) {
                e.printStackTrace();
                androidStatusBarFontColor(window);
            }
        }
    }

    private static void meizuStatusBarFontColor(Window window) {
        // A null window is ignored here too.
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // The dark-icon constant is static, so null works as the receiver. The flags field
                // is an instance field, so it is read from the current attributes, the bit is
                // OR-ed in to keep the other bits, and setAttributes pushes the change back to the
                // window.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                value |= bit;
                meizuFlags.setInt(lp, value);
                window.setAttributes(lp);
            } catch (Exception e) {
                e.printStackTrace();
                androidStatusBarFontColor(window);
            }
        }
    }
}
