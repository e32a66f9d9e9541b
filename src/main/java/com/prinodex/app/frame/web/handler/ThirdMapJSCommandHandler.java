/*
 * Opens an external navigation app toward the destination given by the page. execute requires
 * "thirdMap" to match an entry of thirdMaps and "destination" to be non-empty, then skipToThirdMap
 * picks the method for that app. The BAIDU and GAODE paths check that the app's data directory
 * exists first and show not_install_app if it does not. The GOOGLE path launches at once, limited
 * to the maps package. A launch exception in any path is caught and shown as start_map_error.
 */
package com.prinodex.app.frame.web.handler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.prinodex.app.frame.R;
import com.prinodex.app.frame.util.ToastUtil;
import com.prinodex.app.frame.web.JSCommandHandler;
import com.prinodex.app.frame.web.JSCommandRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 启动第三方地图
 */
public class ThirdMapJSCommandHandler extends JSCommandHandler {

    //百度地图
    public static final String BAIDU = "Baidu";
    //高德地图
    public static final String GAODE = "Gaode";
    //谷歌地图
    public static final String GOOGLE = "Google";

    /**
     * isValidMapType matches these entries case-sensitively, so "baidu" is rejected. A new entry
     * also needs a branch in skipToThirdMap, or a type that passes validation does nothing.
     */
    public static final List<String> thirdMaps = new ArrayList<>();

    static {
        thirdMaps.add(BAIDU);
        thirdMaps.add(GAODE);
        thirdMaps.add(GOOGLE);
    }

    @Override
    public void execute(JSCommandRequest jsCommandRequest, Activity activity) {
        JSONObject jsonObject = jsCommandRequest.getJsonObject();
        // optString gives "" for a missing key, and isValidMapType rejects that.
        String mapType = jsonObject.optString("thirdMap");
        if(!isValidMapType(mapType)){
            return;
        }

        String destination = jsonObject.optString("destination");
        if(TextUtils.isEmpty(destination)){
            return;
        }

        skipToThirdMap(activity, mapType, destination);
    }

    /**
     * 第三方地图是否可支持
     */
    private boolean isValidMapType(String mapType) {
        // Empty input is rejected before the loop runs.
        if(TextUtils.isEmpty(mapType)){
            return false;
        }

        for(String thirdMapType : thirdMaps){
            if(thirdMapType.equals(mapType)){
                return true;
            }
        }
        return false;
    }

    /**
     * 是否安装该app
     */
    private boolean isInstalled(String pkgName) {
        // The app counts as installed when the path /data/data/ plus the package name exists.
        return new File("/data/data/" + pkgName).exists();
    }

    /**
     * 跳转到第三方地图
     */
    private void skipToThirdMap(Activity activity, String mapType, String destination) {
        // There is no final else. A type that passed validation but matches none of these branches
        // does nothing.
        if(BAIDU.equals(mapType)){
            baidu(activity, destination);
        }else if (GAODE.equals(mapType)){
            gaode(activity, destination);
        }else if (GOOGLE.equals(mapType)){
            google(activity, destination);
        }
    }

    /**
     * 跳转高德地图
     */
    private void gaode(Activity activity, String destination) {
        try {
            if (isInstalled("com.autonavi.minimap")) {
                // The route URI uses this app's package name as sourceApplication and appends the
                // destination text as it is.
                Intent intent = new Intent("android.intent.action.VIEW",
                        android.net.Uri.parse("androidamap://route?sourceApplication="
                                + mainApp.getPackageName() +
                                "&dname=" + destination + "&dev=0&t=1"));
                activity.startActivity(intent);
            }else {
                ToastUtil.toastLong(R.string.not_install_app);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.toastLong(R.string.start_map_error);
        }
    }

    /**
     * 跳转百度地图
     */
    private void baidu(Activity activity, String destination){
        try {
            if (isInstalled("com.baidu.BaiduMap")) {
                // The intent carries only a data URI, so the system picks its target by that URI's
                // scheme.
                Intent intent = new Intent();
                intent.setData(Uri.parse("baidumap://map/geocoder?src=openApiDemo"+
                        "&address="+destination));
                activity.startActivity(intent);
            }else {
                ToastUtil.toastLong(R.string.not_install_app);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.toastLong(R.string.start_map_error);
        }
    }

    /**
     * 跳转google地图
     */
    private void google(Activity activity, String destination){
        try {
            StringBuffer stringBuffer = new StringBuffer("google.navigation:q=").append(destination).append("&mode=d");
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(stringBuffer.toString()));
            // setPackage limits resolution to that package. If no activity in it handles the URI,
            // startActivity throws ActivityNotFoundException, which the catch turns into the
            // start_map_error toast.
            intent.setPackage("com.google.android.apps.maps");
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.toastLong(R.string.start_map_error);
        }
    }
}
