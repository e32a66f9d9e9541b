package com.prinodex.app.frame.util;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.prinodex.app.frame.MainApplication;

/**
 * Toasts on the application context. Only one toast is kept: a new one replaces the one still
 * showing. Calls from background threads are posted to the main thread.
 */
public class ToastUtil {
    private static final int NO_GRAVITY = -1;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static Toast toast;

    public static void toast(String text, int duration) {
        show(text, duration, NO_GRAVITY);
    }

    public static void toast(String text, int duration, int gravity) {
        show(text, duration, gravity);
    }

    public static void toastLong(int resId) {
        show(MainApplication.getMainApp().getString(resId), Toast.LENGTH_LONG, NO_GRAVITY);
    }

    public static void toastLong(String text) {
        show(text, Toast.LENGTH_LONG, NO_GRAVITY);
    }

    public static void toastShort(int resId) {
        show(MainApplication.getMainApp().getString(resId), Toast.LENGTH_SHORT, NO_GRAVITY);
    }

    public static void toastShort(String text) {
        show(text, Toast.LENGTH_SHORT, NO_GRAVITY);
    }

    /**
     * A short toast in the middle of the screen.
     */
    public static void toastMiddle(int resId) {
        show(MainApplication.getMainApp().getString(resId), Toast.LENGTH_SHORT, Gravity.CENTER);
    }

    /**
     * Cancels the toast still showing, if any.
     */
    public static void toastHide() {
        runOnMain(() -> {
            if (toast != null) {
                toast.cancel();
                toast = null;
            }
        });
    }

    private static void show(String text, int duration, int gravity) {
        runOnMain(() -> {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(MainApplication.getMainApp(), text, duration);
            if (gravity != NO_GRAVITY) {
                toast.setGravity(gravity, 0, 0);
            }
            toast.show();
        });
    }

    private static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
