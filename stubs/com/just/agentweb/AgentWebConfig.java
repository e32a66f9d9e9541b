// Stand-in for AgentWeb's AgentWebConfig (com.just.agentweb): cookie lookup through android.webkit.CookieManager.
package com.just.agentweb;

import android.webkit.CookieManager;

public final class AgentWebConfig {
    private AgentWebConfig() {
    }

    /** The Cookie header value the WebView holds for this URL, or null when it has none. */
    public static String getCookiesByUrl(String url) {
        return CookieManager.getInstance().getCookie(url);
    }
}
