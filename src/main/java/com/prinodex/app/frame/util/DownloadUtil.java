package com.prinodex.app.frame.util;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.OkHttpUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Downloads a file in the background through the app's OkHttp client. The listener hears the
 * result on the main thread; its tag is the url.
 */
public class DownloadUtil {
    private static DownloadUtil instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface DownloadListener {
        void onSuccess(String tag, String saveFilePath);

        void onFailure(String tag, String errorInfo);
    }

    public static synchronized DownloadUtil getInstance() {
        if (instance == null) {
            instance = new DownloadUtil();
        }
        return instance;
    }

    /**
     * Saves url to savePath, replacing any file there. A status outside 2xx or any I/O error is a
     * failure, and the partly written file is removed.
     */
    public void downloadAsync(String url, String savePath, DownloadListener listener) {
        Request request;
        try {
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            mainHandler.post(() -> listener.onFailure(url, e.getMessage()));
            return;
        }
        OkHttpUtils.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(() -> listener.onFailure(url, String.valueOf(e.getMessage())));
            }

            @Override
            public void onResponse(Call call, Response response) {
                File file = new File(savePath);
                try (Response r = response) {
                    if (!r.isSuccessful()) {
                        throw new IOException("HTTP " + r.code());
                    }
                    File parent = file.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                        sink.writeAll(r.body().source());
                    }
                    mainHandler.post(() -> listener.onSuccess(url, savePath));
                } catch (IOException e) {
                    file.delete();
                    mainHandler.post(() -> listener.onFailure(url, String.valueOf(e.getMessage())));
                }
            }
        });
    }
}
