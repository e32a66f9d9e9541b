/*
 * Sets the badge text of one tab from the command's "index" and "value". When the index equals
 * AppConfig's IM index, the launcher shortcut badge is updated too. A missing key or a non-numeric
 * index throws; the exception is caught and logged, and no badge changes.
 */
package com.prinodex.app.frame.web.handler;

import android.app.Activity;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.badge.BadgeUtil;
import com.prinodex.app.frame.web.JSCommandHandler;
import com.prinodex.app.frame.web.JSCommandRequest;

import org.json.JSONObject;

/**
 * 徽标显示隐藏
 */
public class UpdateTabBadgeJSCommandHandler extends JSCommandHandler {
    @Override
    public void execute(JSCommandRequest jsCommandRequest, Activity activity) {
        JSONObject jsonObject = jsCommandRequest.getJsonObject();
        try {
            // The index arrives as a string, so "2" is parsed to 2. A value like "two" throws
            // NumberFormatException.
            int index = Integer.parseInt(jsonObject.getString("index"));
            String value = jsonObject.getString("value");
            if(index == AppConfig.getInstance().getImIndex()){
                BadgeUtil.setShortcutBadgeAndTabBadge(mainApp,index,value);
            }else {
                BadgeUtil.setTabBadge(mainApp,index,value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
