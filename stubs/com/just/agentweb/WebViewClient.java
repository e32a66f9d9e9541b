// Stand-in for AgentWeb's WebViewClient (com.just.agentweb): an android.webkit.WebViewClient that,
// inside an AgentWeb, reports main-frame errors to its UI controller.
package com.just.agentweb;

import android.graphics.Bitmap;
import android.webkit.WebView;

public class WebViewClient extends android.webkit.WebViewClient {
    /** The AgentWeb this client serves; null when the client is set on a WebView directly. */
    AgentWeb agentWeb;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (agentWeb != null) {
            agentWeb.mainFrameFailed = false;
        }
    }

    /** The platform calls this form for main-frame errors only. */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (agentWeb != null) {
            agentWeb.mainFrameFailed = true;
            agentWeb.uiController.onMainFrameError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (agentWeb != null && !agentWeb.mainFrameFailed) {
            agentWeb.uiController.onShowMainFrame();
        }
    }
}
