/*
 * Lets a holder of a web view be told to load its page again.
 */
package com.prinodex.app.frame.web.webview;

public interface WebViewContainer {
    void reload();
}
