package norrira.com.cn.deling.utils;

import android.util.Log;

/**
 * Helpers of the door-opening module.
 */
public class DelingUtil {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
