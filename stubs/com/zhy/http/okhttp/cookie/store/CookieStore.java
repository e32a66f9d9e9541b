// Stand-in for okhttputils' CookieStore (com.zhy.http.okhttp.cookie.store): where CookieJarImpl keeps cookies.
package com.zhy.http.okhttp.cookie.store;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public interface CookieStore {
    /** Keeps the cookies a response from url set; an expired cookie removes its namesake. */
    void add(HttpUrl url, List<Cookie> cookies);

    /** The unexpired cookies to send with a request to url. */
    List<Cookie> get(HttpUrl url);
}
