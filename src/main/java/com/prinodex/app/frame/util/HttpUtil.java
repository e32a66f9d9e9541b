package com.prinodex.app.frame.util;

import com.zhy.http.okhttp.OkHttpUtils;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Blocking HTTP calls for background threads. They go through the app's OkHttp client, so they
 * carry its cookies.
 */
public class HttpUtil {

    /**
     * GETs url and returns the response body. The timeouts are in seconds. A failed connection or
     * a status outside 2xx throws, so callers fall back to their defaults.
     */
    public static String getGetBody(String url, int connectTimeoutSeconds, int readTimeoutSeconds) throws IOException {
        OkHttpClient client = OkHttpUtils.getInstance().getOkHttpClient().newBuilder()
                .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(readTimeoutSeconds, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            return response.body().string();
        }
    }

    /**
     * POSTs params as a form to url and returns the response body, whatever its status. Any
     * failure is logged and gives "".
     */
    public static String getPostBody(Map<String, String> params, String url) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                form.add(entry.getKey(), entry.getValue());
            }
        }
        try {
            Request request = new Request.Builder().url(url).post(form.build()).build();
            try (Response response = OkHttpUtils.getInstance().getOkHttpClient().newCall(request).execute()) {
                return response.body().string();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return "";
        }
    }
}
