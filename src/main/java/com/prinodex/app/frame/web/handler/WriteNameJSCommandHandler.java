/*
 * Handles the web page's signing command in two steps. First it requests storage and location
 * permissions, then it opens the signing screen with an ImageSendModel that describes where and
 * how to upload. When that screen returns a result with the same request code, the JSON it carries
 * is passed back to the page through the WebView. The requestCode given to the constructor ties
 * the launch to its result.
 */
package com.prinodex.app.frame.web.handler;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.permissionx.guolindev.PermissionX;
import com.prinodex.app.frame.util.GsonUtils;
import com.prinodex.app.frame.web.CallbackJSCommandHandler;
import com.prinodex.app.frame.web.JSCommandRequest;
import com.prinodex.app.frame.web.JavaScriptInterface;
import com.prinodex.app.frame.web.JavaScriptInterfaceSupport;
import com.prinodex.app.frame.web.upload.model.ImageSendModel;

import org.json.JSONObject;

public class WriteNameJSCommandHandler extends CallbackJSCommandHandler {

    public WriteNameJSCommandHandler(int requestCode) {
        super(requestCode);
    }

    @Override
    public void execute(JSCommandRequest jsonCommand, Activity activity) {
        // The activity must be a FragmentActivity or this cast throws. The reason dialog is shown
        // before the system prompt. Permissions that can no longer be asked for lead to the
        // settings dialog instead.
        PermissionX.init((FragmentActivity) activity)
                .permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS)
                .explainReasonBeforeRequest()
                .onExplainRequestReason((scope, deniedList) -> {
                    scope.showRequestReasonDialog(deniedList, "进行签名需要申请以下权限", "允许","不允许");
                }).onForwardToSettings((scope, deniedList) -> {
                    scope.showForwardToSettingsDialog(deniedList, "您需要到系统设置内开启相应权限", "确定","取消");
                })
                .request((allGranted, grantedList, deniedList) -> {
                    // If any permission is denied, nothing is launched and the page gets no reply
                    // from this handler.
                    if (allGranted) {
                        ImageSendModel imageSendModel = new ImageSendModel();
                        imageSendModel.setUploadUrl(jsonCommand.getJsonObject().optString("uploadUrl"));
                        imageSendModel.setRequestCode(this.requestCode);
                        imageSendModel.setCallbackId(jsonCommand.getCallbackid());
                        imageSendModel.setType(jsonCommand.getType());
                        imageSendModel.setSourceType(3);
                        imageSendModel.setAddQRCode(jsonCommand.getJsonObject().optBoolean("addQRCode"));
                        JSONObject msgObj = JavaScriptInterfaceSupport.createMsg(null);
                        imageSendModel.setImageMsg(msgObj.toString());
                        Intent intent = new Intent(activity,
                                com.prinodex.app.frame.writename.WriteNameActivity.class);
                        // The model travels as a JSON string under the "ImageSendModel" extra, so
                        // the signing screen must read the same key.
                        intent.putExtra("ImageSendModel", GsonUtils.objToJson(imageSendModel));
                        activity.startActivityForResult(intent, imageSendModel.getRequestCode());
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, JavaScriptInterface javaScriptInterface) {
        // Results with other request codes belong to other launches and are left alone.
        if (requestCode != this.requestCode) {
            return;
        }

        // A screen that finishes without setting a result intent gives null data here, and the
        // page then gets no callback.
        if(data == null) {
            return;
        }

        String returnJson = data.getStringExtra("return_json");
        // "callackId" and "return_json" are the extra keys that UploadImageTool writes into the
        // result intent, so they must stay spelled exactly alike on both sides.
        String callbackId = data.getStringExtra("callackId");
        // The callback id is quoted as a JS string, but returnJson is inserted bare so it runs as
        // an object literal. For example, id "a1" gives
        // mobile.onNativeResult('a1',{"result":"success",...}).
        javaScriptInterface.getWebview().loadUrl("javascript:mobile.onNativeResult('" + callbackId + "'," + returnJson + ")");
    }
}
