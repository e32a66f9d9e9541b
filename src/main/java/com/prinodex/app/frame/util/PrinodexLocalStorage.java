package com.prinodex.app.frame.util;

import android.content.Context;

import com.prinodex.app.frame.AppConfig;

/**
 * A per-app key/value store, kept in AppConfig's values.
 */
public class PrinodexLocalStorage {
    private static PrinodexLocalStorage instance;

    public static synchronized PrinodexLocalStorage getInstance(Context context) {
        if (instance == null) {
            instance = new PrinodexLocalStorage();
        }
        return instance;
    }

    /**
     * Returns null when the key was never set or holds "".
     */
    public String getItem(String key) {
        return AppConfig.getInstance().getValue(key, null);
    }

    public void setItem(String key, String value) {
        AppConfig.getInstance().saveValue(key, value);
    }
}
