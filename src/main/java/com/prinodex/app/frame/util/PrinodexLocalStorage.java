package com.prinodex.app.frame.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A per-app key/value store, kept in one SharedPreferences file.
 */
public class PrinodexLocalStorage {
    private static final String NAME = "prinodex_local_storage";
    private static PrinodexLocalStorage instance;

    private final SharedPreferences preferences;

    private PrinodexLocalStorage(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PrinodexLocalStorage getInstance(Context context) {
        if (instance == null) {
            instance = new PrinodexLocalStorage(context);
        }
        return instance;
    }

    /**
     * Returns null when the key was never set.
     */
    public String getItem(String key) {
        return preferences.getString(key, null);
    }

    public void setItem(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
