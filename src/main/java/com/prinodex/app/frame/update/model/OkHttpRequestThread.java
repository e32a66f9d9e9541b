/*
 * Runs one OkHttp request synchronously on its own thread. It records whether the response was
 * successful, meaning a 2xx status.
 */
package com.prinodex.app.frame.update.model;

import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpRequestThread extends Thread {
    private OkHttpClient client;
    private Request request;
    private boolean success = false;

    public OkHttpRequestThread(OkHttpClient client, Request request) {
        this.client = client;
        this.request = request;
    }

    /**
     * success is a plain field that run writes without synchronization. Call join() before reading
     * it so the write is visible.
     */
    public boolean isSuccess() {
        return this.success;
    }

    @Override
    public void run() {
        try {
            Response response = this.client.newCall(this.request).execute();
            if (response.isSuccessful()) {
                this.success = true;
            }
        } catch (Exception e) {
            Log.e("OkHttpRequestThread", e.toString());
        }
    }
}
