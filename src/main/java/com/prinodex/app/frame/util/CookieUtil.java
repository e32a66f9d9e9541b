package com.prinodex.app.frame.util;

import android.content.Context;
import android.webkit.CookieManager;

import com.prinodex.app.frame.MainApplication;
import com.zhy.http.okhttp.cookie.store.PersistentCookieStore;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * The one cookie store that the app's OkHttp client uses, and its hand-over to the WebView, so
 * native requests and web pages share one session.
 */
public class CookieUtil {
    private static PersistentCookieStore cookieStore;

    /**
     * Creates the store, which reloads the cookies saved before, and keeps it for the app.
     */
    public static synchronized PersistentCookieStore initCookieStore(Context context) {
        cookieStore = new PersistentCookieStore(context.getApplicationContext());
        return cookieStore;
    }

    public static synchronized PersistentCookieStore getCookieStore() {
        if (cookieStore == null) {
            cookieStore = new PersistentCookieStore(MainApplication.getMainApp());
        }
        return cookieStore;
    }

    /**
     * Copies the stored cookies that match url into the WebView's cookie jar, so loading url
     * sends them. A url that is not http or https has no cookies.
     */
    public static void setCookie(String url) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            return;
        }
        List<Cookie> cookies = getCookieStore().get(httpUrl);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        for (Cookie cookie : cookies) {
            cookieManager.setCookie(url, cookie.toString());
        }
        cookieManager.flush();
    }

    /**
     * Forgets every cookie, in the store and in the WebView.
     */
    public static void clearCookie() {
        getCookieStore().removeAll();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }
}
