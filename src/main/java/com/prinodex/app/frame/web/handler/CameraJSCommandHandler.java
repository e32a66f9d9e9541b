/*
 * Runs the photo flow for a web page and returns its result to the page. execute asks for camera,
 * storage and location permissions. Only when every permission is granted does it fill an
 * ImageSendModel from the command JSON and open ShowImageActivity. The model carries the request
 * code given to the constructor. onActivityResult answers only that code: it passes the returned
 * JSON to mobile.onNativeResult with the callback id that came back in the result intent. If any
 * permission is denied, nothing is opened and no callback follows.
 */
package com.prinodex.app.frame.web.handler;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.permissionx.guolindev.PermissionX;
import com.prinodex.app.frame.paint.ShowImageActivity;
import com.prinodex.app.frame.web.CallbackJSCommandHandler;
import com.prinodex.app.frame.web.JSCommandRequest;
import com.prinodex.app.frame.web.JavaScriptInterface;
import com.prinodex.app.frame.web.JavaScriptInterfaceSupport;
import com.prinodex.app.frame.web.upload.model.ImageSendModel;

public class CameraJSCommandHandler extends CallbackJSCommandHandler {
    /**
     * The code is kept by the base class as requestCode and must match the code the result comes
     * back with.
     */
    public CameraJSCommandHandler(int requestCode) {
        super(requestCode);
    }

    @Override
    public void execute(JSCommandRequest request, Activity activity) {
        // The cast throws ClassCastException unless the host activity is a FragmentActivity.
        PermissionX.init((FragmentActivity) activity)
                .permissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS)
                .explainReasonBeforeRequest()
                .onExplainRequestReason((scope1, deniedList) -> scope1
                        .showRequestReasonDialog(deniedList, "拍照需要申请以下权限", "允许", "不允许"))
                .onForwardToSettings((scope1, deniedList) -> scope1
                        .showForwardToSettingsDialog(deniedList, "您需要到系统设置内开启相应权限", "确定", "取消"))
                .request((allGranted, grantedList, deniedList) -> {
                    if (allGranted) {
                        //允许所有权限
                        ImageSendModel model = new ImageSendModel();
                        // optString and optBoolean return "" and false for missing keys, so absent
                        // options never throw here.
                        String uploadUrl = request.getJsonObject().optString("uploadUrl");
                        model.setUploadUrl(uploadUrl);
                        model.setRequestCode(requestCode);
                        model.setCallbackId(request.getCallbackid());
                        model.setType(request.getType());
                        model.setSourceType(0);
                        model.setAddQRCode(request.getJsonObject().optBoolean("addQRCode"));
                        model.setAddSignName(request.getJsonObject().optBoolean("addSignName"));
                        model.setImageMsg(JavaScriptInterfaceSupport.createMsg(null).toString());
                        String chooseType = request.getJsonObject().optString("chooseType");

                        ShowImageActivity.startActivity(activity, model, chooseType);
                    }
                });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, JavaScriptInterface jsi) {
        // Results meant for other handlers share this method, so any other request code is
        // ignored.
        if (requestCode != this.requestCode) {
            return;
        }
        // When the activity returns without an intent, no callback is made and the page's pending
        // callback is never answered.
        if (data != null) {
            String jsonString = data.getStringExtra("return_json");
            // The extra is read under the key "callackId" exactly as spelled, so it must match the
            // key the result intent was filled with.
            String callbackId = data.getStringExtra("callackId");

            jsi.getWebview().loadUrl("javascript:mobile.onNativeResult('" + callbackId + "',"
                    + jsonString + ")");
        }
    }

}
