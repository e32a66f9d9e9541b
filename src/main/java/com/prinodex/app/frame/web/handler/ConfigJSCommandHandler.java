/*
 * Sends a configuration value to the web page for the key given under "configkey". getDeviceid is
 * the only key that is recognised, and it is answered with the device UUID; any other key is
 * answered with null. The reply goes through mobile.onNativeResult, posted to the request's
 * WebView. A missing key throws JSONException, which is only printed, and no reply is sent.
 */
package com.prinodex.app.frame.web.handler;

import android.app.Activity;
import android.webkit.WebView;

import com.prinodex.app.frame.web.JSCommandHandler;
import com.prinodex.app.frame.web.JSCommandRequest;
import com.prinodex.app.frame.web.WebViewRunnable;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigJSCommandHandler extends JSCommandHandler {
    public static final String GET_DEVICEID = "getDeviceid";
    public static final String CONFIG_KEY = "configkey";
    /**
     * Set by execute and then read by getConfigValue, so the assignment must come before that
     * call.
     */
    private String configKey;

    @Override
    public void execute(JSCommandRequest request, Activity activity) {
        JSONObject json = request.getJsonObject();
        try {
            configKey = json.getString(CONFIG_KEY);
            String configValue = getConfigValue();
            callBack(request, configValue);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    private void callBack(JSCommandRequest request, String returnValue) {
        String callbackid = request.getCallbackid();

        // The value is wrapped in single quotes, so an unknown key reaches the page as the string
        // 'null' rather than a JavaScript null.
        StringBuffer jsString = new StringBuffer()
                .append("javascript:mobile.onNativeResult('" + callbackid
                        + "'," + "'" + returnValue + "')");
        WebView webview = request.getWebview();
        webview.post(new WebViewRunnable(webview, jsString.toString()));
    }

    private String getConfigValue() {
        if (GET_DEVICEID.equals(configKey)) {
            return mainApp.getDeviceUuid();
        }
        return null;
    }
}
