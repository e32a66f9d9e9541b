/*
 * Stores a login ticket and coordinate from the request, then reports "success" or "failed" to the
 * page's callback. The ticket is saved raw and then set on mainApp in URL-encoded form.
 */
package com.prinodex.app.frame.web.handler;

import android.app.Activity;
import android.webkit.WebView;

import com.prinodex.app.frame.web.JSCommandHandler;
import com.prinodex.app.frame.web.JSCommandRequest;
import com.prinodex.app.frame.web.WebViewRunnable;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * @Description: 注册Ticket等信息
 */
public class RegisterTicketJSCommandHandler extends JSCommandHandler {

    @Override
    public void execute(JSCommandRequest request, Activity activity) {
        WebView webview = request.getWebview();
        String ticket = request.getMessage();
        String coordinate = request.getTitle();
        mainApp.getDeviceUuid();
        String result = "failed";
        try {
            // Login information is saved with the raw ticket, before it is encoded.
            mainApp.saveLoginInformation(ticket, coordinate);
            mainApp.setTicket(ticket);
            // UTF-8 URL encoding turns "a b+c" into "a+b%2Bc"; this encoded value is what mainApp
            // keeps, replacing the raw one set just above.
            ticket = URLEncoder.encode(ticket, "utf-8");
            mainApp.setTicket(ticket);
            result = "success";
        } catch (Exception e) {
            e.printStackTrace();
            result = "failed";
        }
        // The result is wrapped in single quotes, so the page receives a JavaScript string.
        String javascript = "javascript:mobile.onNativeResult(" + JSONObject.quote(String.valueOf(request.getCallbackid())) + ",'" + result + "')";
        // Posting runs the script through the WebView's own message queue.
        webview.post(new WebViewRunnable(webview, javascript));

    }


}
