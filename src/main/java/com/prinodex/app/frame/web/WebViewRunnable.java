/*
 * Runnable that loads one fixed URL into a WebView when run, so the load can be posted to run
 * later.
 */
package com.prinodex.app.frame.web;

import android.webkit.WebView;

public class WebViewRunnable implements Runnable{
    private WebView webview;
    private String url;

    public WebViewRunnable(WebView webview,String url){
        this.webview=webview;
        this.url=url;
    }

    public void run() {
        webview.loadUrl(url);
    }
}
