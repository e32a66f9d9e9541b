/*
 * Holds one process-wide registry that maps app ids to the mini-program instances opened through
 * the SDK. openApp passes the data as both extra data and arguments, closes any instance already
 * registered for that id, and then registers the new one. closeApp closes and removes an entry and
 * does nothing for an unknown id.
 */
package com.prinodex.app.frame.uni;

import android.app.Activity;

import io.dcloud.feature.sdk.DCUniMPSDK;
import io.dcloud.feature.sdk.Interface.IUniMP;
import io.dcloud.feature.unimp.config.UniMPOpenConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UniContext {
    private static UniContext instance = new UniContext();
    private Map<String, IUniMP> mpMap = new HashMap<>();

    private UniContext() {

    }

    public static UniContext getInstance() {
        return instance;
    }

    public void closeApp(String appId) {
        IUniMP iuniMP = mpMap.get(appId);
        if (iuniMP == null) {
            return;
        }
        iuniMP.closeUniMP();
        mpMap.remove(appId);
    }

    public void openApp(Activity activity, String appId, JSONObject data) throws Exception {
        UniMPOpenConfiguration configuration = new UniMPOpenConfiguration();
        configuration.extraData = data;
        configuration.arguments = data;
        // 判断是否存在对应的实例，如果存在，则先关闭该实例
        IUniMP iuniMP = mpMap.get(appId);
        if (iuniMP != null) {
            closeApp(appId);
        }
        // 打开小程序
        iuniMP = DCUniMPSDK.getInstance().openUniMP(activity, appId, configuration);
        mpMap.put(appId, iuniMP);
    }
}
