// Stand-in for AgentWeb's WebChromeClient (com.just.agentweb): an android.webkit.WebChromeClient that,
// inside an AgentWeb, drives the progress indicator. No file chooser is offered: the old-style
// openFileChooser calls answer with no file.
package com.just.agentweb;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public class WebChromeClient extends android.webkit.WebChromeClient {
    /** The AgentWeb this client serves; null when the client is set on a WebView directly. */
    AgentWeb agentWeb;

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (agentWeb != null) {
            agentWeb.onProgress(newProgress);
        }
    }

    public void openFileChooser(ValueCallback<Uri> valueCallback) {
        openFileChooser(valueCallback, "*/*", null);
    }

    @SuppressWarnings("unchecked")
    public void openFileChooser(ValueCallback valueCallback, String acceptType) {
        openFileChooser((ValueCallback<Uri>) valueCallback, acceptType, null);
    }
}
