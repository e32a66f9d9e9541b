/*
 * Prepares a WebView for the app's pages and returns the same instance. It installs the app's
 * WebViewClient and exposes the given interface to page scripts under JSCommand.JS_NATIVE_API. It
 * enables JavaScript and DOM storage, blocks file-URL pages from reaching other origins, and
 * attaches a key listener.
 */
package com.prinodex.app.frame.web;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.web.webview.PrinodexWebViewClient;

public class WebViewInitTool {

    public static WebView initWebView(WebView webview, JavaScriptInterface jsInterface){
        // A null listener makes the other overload install its default back-navigation listener.
        return initWebView(webview,jsInterface,null);
    }
    public static WebView initWebView(final WebView webview, JavaScriptInterface jsInterface, View.OnKeyListener onKeyListener){
        webview.setWebViewClient(new PrinodexWebViewClient(MainApplication.getMainApp()));
        // Page scripts reach the interface's @JavascriptInterface methods, such as execute,
        // through this global name.
        webview.addJavascriptInterface(jsInterface, JSCommand.JS_NATIVE_API);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setAllowFileAccessFromFileURLs(false);
        webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webview.setBackgroundColor(0);// 设置背景色
        // Renders this view in software instead of on a hardware layer.
        webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        if (onKeyListener==null){
            onKeyListener=new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only key-down is handled: Back with history goes back and consumes the
                    // event; everything else returns false so the activity still sees it.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (keyCode == KeyEvent.KEYCODE_BACK && webview.canGoBack()) {
                            webview.goBack();
                            return true;
                        }
                    }
                    return false;
                }
            };
        }
        // Remote debugging is switched on only on API 19+ and in debuggable builds; the call is
        // static, so it affects every WebView in the process.
        if (Build.VERSION.SDK_INT >= 19
                && (webview.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        webview.setOnKeyListener(onKeyListener);
        return webview;
    }
}
