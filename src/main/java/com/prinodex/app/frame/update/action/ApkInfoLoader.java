/*
 * Fetches the update manifest over HTTP and turns its JSON into an ApkInfo holding an app entry
 * and a resource-package ("w3apk") entry. loadFromRemote queues one asynchronous request; when the
 * body arrives it is parsed with parse and handed to the constructor's callback, then to the
 * optional listener. The in-flight request is kept in a static field shared by every instance, so
 * starting a new load or calling clear cancels the one before it.
 */
package com.prinodex.app.frame.update.action;

import android.util.Log;

import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.update.api.ApkAndW3UpdateListener;
import com.prinodex.app.frame.update.api.ApkInfoLoaderCallback;
import com.prinodex.app.frame.update.model.ApkInfo;
import com.prinodex.app.frame.update.model.ApkVersion;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApkInfoLoader {
    private static String TAG = "ApkInfoLoader";
    /**
     * Shared by all instances, so at most one manifest request from this class is pending at a
     * time.
     */
    private static Call call = null;

    public static void clear() {
        if (call != null) {
            call.cancel();
            call = null;
        }
    }

    /**
     * Receives the parsed info only when parsing succeeds and app activities are still alive.
     */
    private ApkInfoLoaderCallback callback;
    /**
     * Stays null unless the two-argument loadFromRemote is used, in which case failure and result
     * are also reported here.
     */
    private ApkAndW3UpdateListener apkVersionListener;

    public ApkInfoLoader(ApkInfoLoaderCallback callback) {
        this.callback = callback;
    }

    public void loadFromRemote(String remoteUrl, ApkAndW3UpdateListener listener) {
        apkVersionListener = listener;
        loadFromRemote(remoteUrl);
    }

    public void loadFromRemote(String remoteUrl) {
        try {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(remoteUrl)
                    .build();
            // Cancels any request still pending from an earlier load, even one started by another
            // instance, so only the latest result is delivered.
            if (call != null) {
                call.cancel();
                call = null;
            }
            call = client.newCall(request);
            // Both callbacks run on OkHttp's background thread, not the UI thread, so receivers
            // must switch threads before touching views.
            call.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    // On a network failure only the listener is told; the loader callback gets
                    // nothing.
                    if (apkVersionListener!=null) {
                        apkVersionListener.onFailure();
                    }
                }

                @Override
                public void onResponse(Call call, Response response)
                        throws IOException {
                    String result = response.body().string();
                    response.body().close();
                    Log.e(TAG, result);
                    ApkInfo apkInfo = parse(result);
                    // If no app activity is alive, neither the callback nor the listener hears
                    // about the result.
                    if (!MainApplication.getMainApp().isAppActivitiesAlive()) return;
                    if (apkInfo != null) {
                        callback.onLoadApkInfoResponse(apkInfo);
                    }

                    // Unlike the callback, the listener is called with null when the body could
                    // not be parsed.
                    if (apkVersionListener != null) {
                        apkVersionListener.updateSettingsVersionInfo(apkInfo);
                    }
                }
            });

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Expects a JSON array whose first element holds an "android" object with optional "app" and
     * "w3apk" objects. A body that is not a JSON array, or whose first element is not an object,
     * gives null; an empty array gives an ApkInfo with neither entry set.
     */
    public static ApkInfo parse(String result) {
        ApkInfo apkInfo;
        JSONObject obj;
        try {
            apkInfo = new ApkInfo();
            JSONArray array = new JSONArray(result);
            if (array.length() <= 0) return apkInfo;
            obj = (JSONObject) array.opt(0);
        } catch (Exception e) {
            return null;
        }
        // Any error from here on is swallowed and the partly filled ApkInfo is returned: a missing
        // "version", "url" or "message" in "app" aborts before "w3apk" is read.
        try {
            // 解析结果
            if (obj.has("android")) {
                obj = obj.getJSONObject("android");
                if (obj.has("app")) {
                    JSONObject appObj = obj.getJSONObject("app");
                    ApkVersion app = new ApkVersion();
                    // optString lets "newVersion" be absent, while the other three app keys are
                    // required.
                    app.setNewVersion(appObj.optString("newVersion"));
                    app.setVersion(appObj.getString("version"));
                    app.setUrl(appObj.getString("url"));
                    app.setMessage(appObj.getString("message"));
                    apkInfo.setAppVersion(app);
                }
                if (obj.has("w3apk")) {
                    JSONObject appObj = obj.getJSONObject("w3apk");
                    ApkVersion w3Apk = new ApkVersion();
                    w3Apk.setVersion(appObj.getString("version"));
                    w3Apk.setUrl(appObj.getString("url"));
                    w3Apk.setMessage(appObj.getString("message"));
                    if (appObj.has("entid")) {
                        w3Apk.setEntid(appObj.getString("entid"));
                    }
                    if (appObj.has("entname")) {
                        w3Apk.setEntname(appObj.getString("entname"));
                    }
                    if (appObj.has("title")) {
                        w3Apk.setTitle(appObj.getString("title"));
                    }
                    if (appObj.has("host")) {
                        w3Apk.setHost(appObj.getString("host"));
                    }
                    if (appObj.has("port")) {
                        // The port arrives as a string; a non-numeric value throws here, so the w3
                        // entry is never stored.
                        w3Apk.setPort(Integer.parseInt(appObj.getString("port")));
                    }
                    apkInfo.setW3Version(w3Apk);
                }
            }
        } catch (Throwable e) {
        }
        return apkInfo;
    }
}
