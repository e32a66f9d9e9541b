// Stand-in for okhttputils' Callback (com.zhy.http.okhttp.callback): turns a response into T; every
// method below is called on the main thread except parseNetworkResponse.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public abstract class Callback<T> {

    /** Before the request is sent. */
    public void onBefore(Request request, int id) {
    }

    /** Progress of the upload or download: progress from 0 to 1 of total bytes (-1 when unknown). */
    public void inProgress(float progress, long total, int id) {
    }

    /** Runs on the network thread. */
    public abstract T parseNetworkResponse(Response response, int id) throws Exception;

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(T response, int id);
}
