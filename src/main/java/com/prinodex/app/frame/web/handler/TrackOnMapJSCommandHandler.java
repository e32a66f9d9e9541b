/*
 * Asks for location permissions through PermissionX and, only when all of them are granted, opens
 * PolylineActivity with the track string from "array" and a date format. A missing or empty
 * "array" shows invalid_param and opens nothing. A missing "dateType" falls back to "yyyy-MM-dd
 * HH:mm:ss". If any permission is denied, nothing happens and no message is shown.
 */
package com.prinodex.app.frame.web.handler;

import android.Manifest;
import android.app.Activity;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.permissionx.guolindev.PermissionX;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.map.gaode.PolylineActivity;
import com.prinodex.app.frame.util.ToastUtil;
import com.prinodex.app.frame.web.JSCommandHandler;
import com.prinodex.app.frame.web.JSCommandRequest;

import org.json.JSONObject;

/**
 * 轨迹地图显示
 */
public class TrackOnMapJSCommandHandler extends JSCommandHandler {
    @Override
    public void execute(JSCommandRequest jsCommandRequest, final Activity activity) {
        //权限申请
        PermissionX.init((FragmentActivity)activity )
                .permissions(
                        Manifest.permission.ACCESS_COARSE_LOCATION
                        ,Manifest.permission.ACCESS_FINE_LOCATION
                        ,Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS
                )
                .explainReasonBeforeRequest()
                .onExplainRequestReason((scope, deniedList) -> {
                    scope.showRequestReasonDialog(deniedList, "获取地图定位需要以下权限", "允许", "不允许");
                })
                .onForwardToSettings((scope, deniedList) -> {
                    scope.showForwardToSettingsDialog(deniedList, "您需要到系统设置内开启相应权限", "确定", "取消");
                })
                .request((allGranted, grantedList, deniedList) -> {

                    // allGranted is true only when all three requested permissions were granted.
                    if(allGranted) {

                        JSONObject jsonObject = jsCommandRequest.getJsonObject();
                        String trackArray = jsonObject.optString("array");
                        // The JSON is read only after permission is granted, so a bad request
                        // still shows the permission dialogs first.
                        if (TextUtils.isEmpty(trackArray)) {
                            ToastUtil.toastLong(R.string.invalid_param);
                            return;
                        }
                        String dateType = jsonObject.optString("dateType");
                        dateType = TextUtils.isEmpty(dateType) ? "yyyy-MM-dd HH:mm:ss" : dateType;
                        PolylineActivity.startActivity(activity, trackArray, dateType);
                    }

                });




    }
}
