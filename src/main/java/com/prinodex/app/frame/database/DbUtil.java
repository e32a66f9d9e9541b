/*
 * Stores and reads key/value Items with LitePal. Each key is scoped to the current host context
 * path and login ID, so different servers and users keep separate values.
 */
package com.prinodex.app.frame.database;

import android.text.TextUtils;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.MainApplication;

import org.litepal.LitePal;

public class DbUtil {
    public static boolean setItem(String key, String val) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        String host = AppConfig.getHostContextPath();
        String loginId = MainApplication.getMainApp().getLoginID();
        Item item = LitePal
                .where("key=? and loginId=? and host=?", key, loginId, host)
                .findFirst(Item.class);
        // Reuses the existing row for the same key, login and host, so saving updates it instead
        // of adding a duplicate. The method returns the result of save().
        if (item == null) {
            item = new Item();
        }
        item.setHost(host);
        item.setLoginId(loginId);
        item.setKey(key);
        item.setVal(val);
        return item.save();
    }

    public static Item getItem(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        String host = AppConfig.getHostContextPath();
        String loginId = MainApplication.getMainApp().getLoginID();
        return LitePal
                .where("key=? and loginId=? and host=?", key, loginId, host)
                .findFirst(Item.class);
    }
}
