/*
 * Subclasses AgentWeb's WebChromeClient, but every override passes its arguments straight to the
 * superclass, so file-chooser behaviour is exactly the library's. onShowFileChooser is the
 * callback current WebViews use, while the three openFileChooser overloads match the older
 * callback signatures.
 */
package com.prinodex.app.frame.web.webview;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.just.agentweb.WebChromeClient;

public class PrinodexWebChromeClient extends WebChromeClient {
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> valueCallback) {
        super.openFileChooser(valueCallback);
    }

    @Override
    public void openFileChooser(ValueCallback valueCallback, String acceptType) {
        super.openFileChooser(valueCallback, acceptType);
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
        super.openFileChooser(valueCallback, acceptType, capture);
    }

}
