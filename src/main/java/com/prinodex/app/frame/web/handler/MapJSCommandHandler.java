/*
 * Opens MapActivity to produce a map image for a web page after location and storage permissions
 * are granted, and relays the result to the page. execute fills an ImageSendModel from the request
 * (callback id, type, upload URL, QR-code and signature flags, marker text), serializes it to JSON
 * for the intent and starts the screen with this handler's requestCode. onActivityResult accepts
 * only that code, reads the returned JSON and callback id, and calls mobile.onNativeResult.
 */
package com.prinodex.app.frame.web.handler;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.permissionx.guolindev.PermissionX;
import com.prinodex.app.frame.map.gaode.MapActivity;
import com.prinodex.app.frame.util.GsonUtils;
import com.prinodex.app.frame.web.CallbackJSCommandHandler;
import com.prinodex.app.frame.web.JSCommandRequest;
import com.prinodex.app.frame.web.JavaScriptInterface;
import com.prinodex.app.frame.web.JavaScriptInterfaceSupport;
import com.prinodex.app.frame.web.upload.model.ImageSendModel;

import org.json.JSONObject;

/**
 * 实时获取地图截图,并有二维码,本人签名,文字等功能.
 */
public class MapJSCommandHandler extends CallbackJSCommandHandler {

    public MapJSCommandHandler(int requestCode) {
        super(requestCode);
    }

    @Override
    public void execute(JSCommandRequest request, Activity activity) {
        PermissionX.init((FragmentActivity) activity)
                .permissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .explainReasonBeforeRequest()
                .onExplainRequestReason((scope, deniedList) -> scope.showRequestReasonDialog(deniedList, "获取地图定位图,需要以下权限", "允许", "不允许"))
                .onForwardToSettings((scope, deniedList) -> scope.showForwardToSettingsDialog(deniedList, "您需要到系统设置内开启相应权限", "确定", "取消"))
                .request((allGranted, grantedList, deniedList) -> {
                    // Any denied permission ends the request silently, without a callback.
                    if (allGranted) {
                        JSONObject jsonObject = request.getJsonObject();
                        ImageSendModel imageSendModel = new ImageSendModel();
                        // The requestCode stored in the model is reused below as the request code
                        // for startActivityForResult.
                        imageSendModel.setRequestCode(requestCode);
                        imageSendModel.setCallbackId(request.getCallbackid());
                        imageSendModel.setType(request.getType());
                        // The source type is fixed at 2 for this handler.
                        imageSendModel.setSourceType(2);
                        // optString and optBoolean default to an empty string and false, so
                        // missing options disable the QR code and signature.
                        imageSendModel.setUploadUrl(request.getJsonObject().optString("uploadUrl"));
                        imageSendModel.setAddQRCode(request.getJsonObject().optBoolean("addQRCode"));
                        imageSendModel.setAddSignName(request.getJsonObject().optBoolean("addSignName"));
                        imageSendModel.setMarkerMessage(jsonObject.optString("message"));
                        imageSendModel.setMarkerTitle(jsonObject.optString("title"));
                        // createMsg is called with null; its toString result becomes the image
                        // message.
                        imageSendModel.setImageMsg(JavaScriptInterfaceSupport.createMsg(null).toString());
                        Intent intent = new Intent(activity, MapActivity.class);
                        // MapActivity must read the model as JSON under the "ImageSendModel" key.
                        intent.putExtra("ImageSendModel", GsonUtils.objToJson(imageSendModel));
                        activity.startActivityForResult(intent, imageSendModel.getRequestCode());
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, JavaScriptInterface jsi) {
        // Other handlers' results are skipped.
        if (requestCode != this.requestCode) {
            return;
        }
        if (data == null) {
            return;
        }
        // No empty check: a missing return_json reaches the page as the literal null.
        String json = data.getStringExtra("return_json");
        String callbackId = data.getStringExtra("callackId");
        WebView webView = jsi.getWebview();
        // The id is quoted as a JavaScript string; json is inserted unescaped.
        webView.loadUrl("javascript:mobile.onNativeResult(" + JSONObject.quote(String.valueOf(callbackId)) + "," + json + ")");
    }

}
