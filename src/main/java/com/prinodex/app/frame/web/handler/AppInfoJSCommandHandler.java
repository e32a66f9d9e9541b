/*
 * Answers a web page's request for app and session details. It builds one JavaScript call to
 * mobile.onNativeResult that carries the request's callback id and an object with server url,
 * login id, user name, ticket, version name and device id. It posts that script to the request's
 * WebView.
 */
package com.prinodex.app.frame.web.handler;

import android.app.Activity;
import android.webkit.WebView;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.web.JSCommandHandler;
import com.prinodex.app.frame.web.JSCommandRequest;
import com.prinodex.app.frame.web.WebViewRunnable;

/**
 * 获取appInfo
 */
public class AppInfoJSCommandHandler extends JSCommandHandler {
    @Override
    public void execute(JSCommandRequest request, Activity activity) {
        MainApplication mainApp = (MainApplication) activity.getApplication();
        WebView webview = request.getWebview();
        String callbackid = request.getCallbackid();
        // Each value is concatenated into a single-quoted field of an object literal, so a null
        // from mainApp reaches the page as the text 'null'.
        StringBuffer jsString = new StringBuffer()
                .append("javascript:mobile.onNativeResult('" + callbackid + "',")
                .append("{")
                .append(" 'serverurl':'" + AppConfig.getHostContextPath()
                        + "'")
                .append(",'loginid':'" + mainApp.getLoginID() + "'")
                .append(",'username':'" + mainApp.getUserName()
                        + "'")
                .append(",'ticket':'" + mainApp.getTicket()
                        + "'")
                .append(",'version':'" + mainApp.getVersionName()
                        + "'")
                .append(",'deviceid':'" + mainApp.getDeviceUuid()
                        + "'").append("});");
        // post queues the WebViewRunnable on the WebView's own thread rather than running it here.
        webview.post(new WebViewRunnable(webview, jsString.toString()));
    }


}
