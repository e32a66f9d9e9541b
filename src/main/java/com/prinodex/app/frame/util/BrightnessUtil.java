package com.prinodex.app.frame.util;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Screen brightness for one window.
 */
public class BrightnessUtil {

    /**
     * Sets the activity window's brightness, from 0 (darkest) to 1 (brightest); larger values
     * count as 1. A negative or missing (NaN) value gives the brightness back to the system
     * setting.
     */
    public static void setScreenBrightness(Activity activity, double value) {
        float brightness;
        if (Double.isNaN(value) || value < 0) {
            brightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        } else {
            brightness = (float) Math.min(value, 1d);
        }
        activity.runOnUiThread(() -> {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.screenBrightness = brightness;
            activity.getWindow().setAttributes(params);
        });
    }
}
