// Stand-in for okhttputils' RequestCall (com.zhy.http.okhttp.request): runs a built request on the
// shared OkHttpClient, with optional timeouts, and reports to a Callback on the main thread.
package com.zhy.http.okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public class RequestCall {
    private final Request.Builder requestBuilder;
    private final RequestBody body;
    private long connTimeOut;
    private long writeTimeOut;

    public RequestCall(Request.Builder requestBuilder, RequestBody body) {
        this.requestBuilder = requestBuilder;
        this.body = body;
    }

    public RequestCall connTimeOut(long millis) {
        this.connTimeOut = millis;
        return this;
    }

    public RequestCall writeTimeOut(long millis) {
        this.writeTimeOut = millis;
        return this;
    }

    public <T> void execute(final Callback<T> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        // The id is always 0 in this stub; the library passes the id set on the request builder.
        final int id = 0;
        OkHttpClient client = OkHttpUtils.getInstance().getOkHttpClient();
        // Only the timeouts set here change; the library also gives any left at zero its own
        // default.
        if (connTimeOut > 0 || writeTimeOut > 0) {
            OkHttpClient.Builder builder = client.newBuilder();
            if (connTimeOut > 0) {
                builder.connectTimeout(connTimeOut, TimeUnit.MILLISECONDS);
            }
            if (writeTimeOut > 0) {
                builder.writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS);
            }
            client = builder.build();
        }
        if (body != null) {
            requestBuilder.post(new ProgressBody(body, main, callback, id));
        }
        final Request request = requestBuilder.build();
        main.post(() -> callback.onBefore(request, id));
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> callback.onError(call, e, id));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("request failed, response's code is: " + response.code());
                    }
                    final T result = callback.parseNetworkResponse(response, id);
                    main.post(() -> callback.onResponse(result, id));
                } catch (Exception e) {
                    main.post(() -> callback.onError(call, e, id));
                } finally {
                    response.close();
                }
            }
        });
    }

    /** A request body that reports the bytes written to the callback's inProgress. */
    private static final class ProgressBody extends RequestBody {
        private final RequestBody delegate;
        private final Handler main;
        private final Callback<?> callback;
        private final int id;

        ProgressBody(RequestBody delegate, Handler main, Callback<?> callback, int id) {
            this.delegate = delegate;
            this.main = main;
            this.callback = callback;
            this.id = id;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
                private long written;
                private int lastPercent = -1;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    final float progress = total > 0 ? written * 1.0f / total : -1;
                    int percent = (int) (progress * 100);
                    // Posts only when the whole percent changes; the library reports progress
                    // after every write.
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        main.post(() -> callback.inProgress(progress, total, id));
                    }
                }
            });
            delegate.writeTo(counting);
            counting.flush();
        }
    }
}
