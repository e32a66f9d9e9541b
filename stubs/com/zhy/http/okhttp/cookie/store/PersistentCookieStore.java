// Stand-in for okhttputils' PersistentCookieStore (com.zhy.http.okhttp.cookie.store): cookies kept in
// memory and persisted in SharedPreferences: per host a string set of "domain Set-Cookie-value".
package com.zhy.http.okhttp.cookie.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class PersistentCookieStore {
    private static final String PREFS_NAME = "CookiePrefsFile";

    private final SharedPreferences prefs;
    /** host -> (name@domain@path -> cookie) */
    private final Map<String, Map<String, Cookie>> cookies = new LinkedHashMap<>();

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!(entry.getValue() instanceof Set)) {
                continue;
            }
            Map<String, Cookie> hostCookies = new LinkedHashMap<>();
            for (Object encoded : (Set<?>) entry.getValue()) {
                Cookie cookie = decode((String) encoded);
                if (cookie != null) {
                    hostCookies.put(key(cookie), cookie);
                }
            }
            cookies.put(entry.getKey(), hostCookies);
        }
    }

    /** Keeps the cookies a response from url set; an expired cookie removes its namesake. */
    public synchronized void add(HttpUrl url, List<Cookie> newCookies) {
        String host = url.host();
        Map<String, Cookie> hostCookies = cookies.get(host);
        if (hostCookies == null) {
            hostCookies = new LinkedHashMap<>();
            cookies.put(host, hostCookies);
        }
        for (Cookie cookie : newCookies) {
            if (isExpired(cookie)) {
                hostCookies.remove(key(cookie));
            } else {
                hostCookies.put(key(cookie), cookie);
            }
        }
        Set<String> encoded = new HashSet<>();
        for (Cookie cookie : hostCookies.values()) {
            encoded.add(cookie.domain() + " " + cookie);
        }
        prefs.edit().putStringSet(host, encoded).apply();
    }

    /** The unexpired cookies to send with a request to url. */
    public synchronized List<Cookie> get(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        for (Map<String, Cookie> hostCookies : cookies.values()) {
            for (Cookie cookie : hostCookies.values()) {
                if (!isExpired(cookie) && cookie.matches(url)) {
                    result.add(cookie);
                }
            }
        }
        return result;
    }

    public synchronized boolean removeAll() {
        cookies.clear();
        return prefs.edit().clear().commit();
    }

    private static String key(Cookie cookie) {
        return cookie.name() + "@" + cookie.domain() + "@" + cookie.path();
    }

    private static boolean isExpired(Cookie cookie) {
        return cookie.expiresAt() < System.currentTimeMillis();
    }

    /** Reads back a cookie stored as its domain, a space and Cookie.toString() (the Set-Cookie form). */
    private static Cookie decode(String encoded) {
        int space = encoded.indexOf(' ');
        try {
            HttpUrl url = new HttpUrl.Builder().scheme("https").host(encoded.substring(0, space)).build();
            return Cookie.parse(url, encoded.substring(space + 1));
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            return null;
        }
    }
}
