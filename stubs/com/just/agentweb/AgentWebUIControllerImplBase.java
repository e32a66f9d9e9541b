// Stand-in for AgentWeb's AgentWebUIControllerImplBase (com.just.agentweb): shows the main-frame
// error view over the WebView and hides it once a page loads again.
package com.just.agentweb;

import android.view.View;
import android.webkit.WebView;

public class AgentWebUIControllerImplBase {
    private WebView webView;
    private View errorView;

    void bind(WebView webView, View errorView) {
        this.webView = webView;
        this.errorView = errorView;
    }

    public void onMainFrameError(WebView view, int errorCode, String description, String failingUrl) {
        if (errorView == null) {
            return;
        }
        errorView.setVisibility(View.VISIBLE);
        errorView.bringToFront();
        webView.setVisibility(View.INVISIBLE);
    }

    void onShowMainFrame() {
        if (errorView != null && errorView.getVisibility() == View.VISIBLE) {
            errorView.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }
    }
}
