/*
 * Saves the login details a web page sends and tells the page whether saving worked. execute reads
 * the fields from the command's JSON and stores them on mainApp. It then calls returnResult, which
 * builds a javascript: URL calling mobile.onNativeResult with the callback id and "success" or
 * "error", and posts it to the WebView. The webview and callbackid fields are overwritten on every
 * execute, so they always hold the values of the latest command.
 */
package com.prinodex.app.frame.web.handler;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.WebView;

import com.prinodex.app.frame.web.JSCommandHandler;
import com.prinodex.app.frame.web.JSCommandRequest;
import com.prinodex.app.frame.web.WebViewRunnable;

import java.net.URLEncoder;

import org.json.JSONObject;

public class RegisterUserJSCommandHandler extends JSCommandHandler {

    private WebView webview;
    private String callbackid;

    @Override
    public void execute(JSCommandRequest jsCommandRequest, Activity activity) {
        webview = jsCommandRequest.getWebview();
        callbackid = jsCommandRequest.getCallbackid();
        JSONObject jsonObject = jsCommandRequest.getJsonObject();
        // optString returns "" for an absent key, so a missing field is stored as an empty string,
        // not null.
        String loginid = jsonObject.optString("loginid");
        String pwd      = jsonObject.optString("pwd");
        String name     = jsonObject.optString("name");
        String imaccount= jsonObject.optString("imaccount");
        String ticket   = jsonObject.optString("ticket");
        String timestamp= jsonObject.optString("timestamp");
        String areacode = jsonObject.optString("areacode");

        try {
            // A JavaScript page can send the literal text "null" or "undefined" for an unset
            // value, so those count as empty and the IM account falls back to the login id.
            if(TextUtils.isEmpty(imaccount) || "null".equals(imaccount) || "undefined".equals(imaccount)){
                imaccount = loginid;
            }
            mainApp.saveLoginInformation(loginid,name, imaccount, pwd);
            mainApp.setArea(areacode);
            mainApp.setTicket(ticket);
            mainApp.setLoginTimestamp(timestamp);
            URLEncoder.encode(ticket, "utf-8");
        } catch (Exception e) {
            returnResult(webview,callbackid, "error");
            e.printStackTrace();
            return;
        }
        returnResult(webview, callbackid, "success");
    }

    private void returnResult(WebView webview, String callbackid, String result) {
        final String url = "javascript:mobile.onNativeResult('" + escapeJs(callbackid) + "','" + escapeJs(result) + "')";
        // post queues the load on the thread that owns the WebView, whatever thread execute runs
        // on.
        webview.post(new WebViewRunnable(webview,url));
    }

    private static String escapeJs(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; j++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.toString();
    }
}
