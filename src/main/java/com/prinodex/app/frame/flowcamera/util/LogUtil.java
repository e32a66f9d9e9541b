/*
 * Writes error-level messages to the Android log under one fixed tag shared by the camera code.
 */
package com.prinodex.app.frame.flowcamera.util;

import android.util.Log;

/**
 * The camera flow's log.
 */
public class LogUtil {
    private static final String TAG = "FlowCamera";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
