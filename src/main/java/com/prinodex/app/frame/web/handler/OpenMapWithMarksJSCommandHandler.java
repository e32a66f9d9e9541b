/*
 * Opens AMapMarkInfoActivity with the request's data string after location permissions are
 * granted. It shows a parameter toast instead when data is missing or empty.
 */
package com.prinodex.app.frame.web.handler;

import android.Manifest;
import android.app.Activity;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.permissionx.guolindev.PermissionX;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.map.gaode.AMapMarkInfoActivity;
import com.prinodex.app.frame.util.ToastUtil;
import com.prinodex.app.frame.web.JSCommandHandler;
import com.prinodex.app.frame.web.JSCommandRequest;

public class OpenMapWithMarksJSCommandHandler extends JSCommandHandler {
    @Override
    public void execute(JSCommandRequest request, Activity activity) {
        PermissionX.init((FragmentActivity) activity)
                .permissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS)
                .explainReasonBeforeRequest()
                .onExplainRequestReason((scope, deniedList) -> scope.showRequestReasonDialog(deniedList, "获取地图定位需要以下权限", "允许", "不允许"))
                .onForwardToSettings((scope, deniedList) -> scope.showForwardToSettingsDialog(deniedList, "您需要到系统设置内开启相应权限", "确定", "取消"))
                .request((allGranted, grantedList, deniedList) -> {
                    if (allGranted) {
                        // optString yields an empty string for a missing key, and that empty
                        // string fails the check below.
                        String params = request.getJsonObject().optString("data");
                        if (TextUtils.isEmpty(params)) {
                            ToastUtil.toastLong(R.string.invalid_param);
                            return;
                        }
                        // The data string is passed on unparsed; the activity interprets its
                        // content.
                        AMapMarkInfoActivity.startActivity(activity, params);
                    }
                });
    }
}
