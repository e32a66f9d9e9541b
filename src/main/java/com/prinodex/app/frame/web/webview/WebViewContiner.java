package com.prinodex.app.frame.web.webview;

public interface WebViewContiner {
    void reload();
}
