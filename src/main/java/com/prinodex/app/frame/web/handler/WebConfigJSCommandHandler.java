/*
 * Reads server connection settings that a web page sends as a JS command and saves them into the
 * app config. If the page asks for it, the app is then restarted.
 */
package com.prinodex.app.frame.web.handler;

import android.app.Activity;
import android.text.TextUtils;

import com.prinodex.app.frame.util.SkipUtil;
import com.prinodex.app.frame.web.JSCommandHandler;
import com.prinodex.app.frame.web.JSCommandRequest;

import org.json.JSONObject;

public class WebConfigJSCommandHandler extends JSCommandHandler {

    @Override
    public void execute(JSCommandRequest jsonCommand, Activity activity) {
        JSONObject jsonObject = jsonCommand.getJsonObject();
        // optString returns an empty string for a missing key, so an absent field reaches the
        // emptiness check below rather than being null.
        String scheme = jsonObject.optString("scheme");
        String host = jsonObject.optString("host");
        String port = jsonObject.optString("port");
        String indexName = jsonObject.optString("indexName");
        boolean restart = jsonObject.optBoolean("restart");
        // Scheme, host and port must all be present or nothing is saved; indexName may be empty
        // and is still written. The scheme is stored under the "ssl" key.
        if(TextUtils.isEmpty(scheme) || TextUtils.isEmpty(host) || TextUtils.isEmpty(port)) {
            return;
        }
        appConfig.setConfig("host", host);
        appConfig.setConfig("port", port);
        appConfig.setConfig("ssl", scheme);
        appConfig.setConfig("indexName", indexName);
        // optBoolean defaults to false, so the app restarts only when the page sends restart as
        // true.
        if(restart) {
            SkipUtil.restart(activity);
        }
    }
}
