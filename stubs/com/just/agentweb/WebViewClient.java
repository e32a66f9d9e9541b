// Stand-in for AgentWeb's WebViewClient (com.just.agentweb): an android.webkit.WebViewClient that,
// inside an AgentWeb, reports main-frame errors to its UI controller and handles other apps' URL schemes.
package com.just.agentweb;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class WebViewClient extends android.webkit.WebViewClient {
    private static final List<String> WEB_SCHEMES = Arrays.asList("http", "https", "file", "about", "data",
            "javascript", "blob", "content");

    /** The AgentWeb this client serves; null when the client is set on a WebView directly. */
    AgentWeb agentWeb;

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        String scheme = url == null ? null : Uri.parse(url).getScheme();
        if (agentWeb == null || scheme == null || WEB_SCHEMES.contains(scheme.toLowerCase(Locale.ROOT))) {
            return false;
        }
        if (agentWeb.openOtherPageWays != DefaultWebClient.OpenOtherPageWays.DISALLOW) {
            try {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        return agentWeb.interceptUnknownUrl;
    }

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
