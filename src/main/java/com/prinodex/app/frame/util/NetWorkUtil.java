package com.prinodex.app.frame.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.R;

import java.util.Locale;

/**
 * Network state, and the server address the app talks to.
 */
public class NetWorkUtil {
    /**
     * First field of a server code: "skyNet;scheme;host;port", e.g. "skyNet;https;app.example;443".
     */
    private static final String WEB_SET_PREFIX = "skyNet";

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isGPSEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Applies a server code and, once the user confirms, restarts the app on the new server.
     *
     * @return false when config is not a server code; nothing is changed then
     */
    public static boolean changeWebSet(Activity activity, AppConfig appConfig, String config) {
        return changeWebSet(activity, appConfig, config, true);
    }

    /**
     * Applies a server code "skyNet;scheme;host;port" to the host, port and ssl settings. The
     * scheme must be http or https and the port a number from 1 to 65535. With restart, a dialog
     * tells the user the app will restart and restarts it on confirm; without it the caller
     * restarts when it is ready.
     *
     * @return false when config is not a server code; nothing is changed then
     */
    public static boolean changeWebSet(Activity activity, AppConfig appConfig, String config, boolean restart) {
        if (config == null) {
            return false;
        }
        String[] parts = config.trim().split(";");
        if (parts.length != 4 || !WEB_SET_PREFIX.equals(parts[0].trim())) {
            return false;
        }
        String scheme = parts[1].trim().toLowerCase(Locale.ROOT);
        String host = parts[2].trim();
        String port = parts[3].trim();
        if (!("http".equals(scheme) || "https".equals(scheme)) || TextUtils.isEmpty(host) || !isPort(port)) {
            return false;
        }
        appConfig.setConfig(AppConfig.PROP_SSL, scheme);
        appConfig.setConfig(AppConfig.PROP_HOST, host);
        appConfig.setConfig(AppConfig.PROP_PORT, port);
        if (restart) {
            activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                    .setMessage(R.string.config_already_modify_app_will_exit)
                    .setCancelable(false)
                    .setPositiveButton(R.string.sure, (dialog, which) -> {
                        dialog.dismiss();
                        SkipUtil.restart(activity);
                    })
                    .show());
        }
        return true;
    }

    /**
     * Leaves the old server behind before a restart on a new one: logs out, which drops the login
     * state, the token and the cookies kept for the old server.
     */
    public static void clearWebSet() {
        MainApplication.getMainApp().resetLoginStatus();
    }

    private static boolean isPort(String port) {
        try {
            int value = Integer.parseInt(port);
            return value > 0 && value <= 65535;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
