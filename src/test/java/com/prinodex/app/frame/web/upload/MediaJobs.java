package com.prinodex.app.frame.web.upload;

import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.map.gaode.MapDevice;

import companyserver.CompanyServer;

import org.json.JSONObject;

/**
 * What the photo, signature and upload tests share: the phone of the map tests (a page of the
 * server open, GPS on) with Alice signed in, and the answers the page gets.
 */
public class MediaJobs {
    public static MapDevice signedIn(CompanyServer server) throws Exception {
        MapDevice phone = new MapDevice(server);
        phone.d.js("[{\"mode\":\"registerUser\",\"callbackid\":\"r\",\"loginid\":\"alice\",\"pwd\":\"x\",\"name\":\"Alice\","
                + "\"imaccount\":\"alice\",\"ticket\":\"alice\",\"timestamp\":\"1\",\"areacode\":\"\"}]");
        return phone;
    }

    /** The result the page got for the callback id, or null. */
    public static String answer(AppDriver d, String callbackId) {
        String start = "javascript:mobile.onNativeResult('" + callbackId + "',";
        for (String loaded : d.answers) {
            if (loaded != null && loaded.startsWith(start)) {
                return loaded.substring(start.length(), loaded.length() - 1);
            }
        }
        return null;
    }

    public static JSONObject answerJson(AppDriver d, String callbackId) throws Exception {
        return new JSONObject(answer(d, callbackId));
    }

    /** Calls the bridge and returns what the page got back at once. */
    public static String ask(AppDriver d, String json) {
        d.js(json);
        return d.lastLoaded();
    }
}
