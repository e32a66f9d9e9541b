// Stand-in for the DCloud uni mini-program SDK (a host program for mini-programs, not rebuilt). It keeps the menu
// callback, reads a mini-program's version from assets apps/<appid>/www/manifest.json, and "opens" a
// mini-program by recording its id and configuration: no mini-program runtime is started.
package io.dcloud.feature.sdk;

import android.content.Context;

import io.dcloud.feature.sdk.Interface.IMenuButtonClickCallBack;
import io.dcloud.feature.sdk.Interface.IUniMP;
import io.dcloud.feature.unimp.config.UniMPOpenConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

import okio.Okio;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class DCUniMPSDK {
    private static final DCUniMPSDK instance = new DCUniMPSDK();

    private Context context;
    private IMenuButtonClickCallBack menuButtonClickCallBack;
    private final Map<String, OpenedUniMP> opened = new LinkedHashMap<>();

    public static DCUniMPSDK getInstance() {
        return instance;
    }

    public void initialize(Context context, DCSDKInitConfig config) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setDefMenuButtonClickCallBack(IMenuButtonClickCallBack callBack) {
        this.menuButtonClickCallBack = callBack;
    }

    /** The "version" object of the mini-program's manifest, e.g. {"name":"1.0.0","code":"100"}; null when it has none. */
    public JSONObject getAppVersionInfo(String appid) {
        try (InputStream in = context.getAssets().open("apps/" + appid + "/www/manifest.json")) {
            return new JSONObject(Okio.buffer(Okio.source(in)).readUtf8()).optJSONObject("version");
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    public IUniMP openUniMP(Context context, String appid, UniMPOpenConfiguration configuration) {
        OpenedUniMP uniMP = new OpenedUniMP(appid, configuration);
        synchronized (opened) {
            opened.put(appid, uniMP);
        }
        return uniMP;
    }

    private class OpenedUniMP implements IUniMP {
        private final String appid;
        private final UniMPOpenConfiguration configuration;

        OpenedUniMP(String appid, UniMPOpenConfiguration configuration) {
            this.appid = appid;
            this.configuration = configuration;
        }

        @Override
        public void closeUniMP() {
            synchronized (opened) {
                if (opened.get(appid) == this) {
                    opened.remove(appid);
                }
            }
        }
    }
}
