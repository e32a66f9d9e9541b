/*
 * Opens a video recording screen for a web page after audio, storage and camera permissions are
 * granted, and relays its result to the page. execute packs the callback id, type and upload URL
 * into the intent for RecordActivity and starts it with this handler's requestCode.
 * onActivityResult matches that code, takes the returned JSON and callback id, and calls
 * mobile.onNativeResult in the WebView.
 */
package com.prinodex.app.frame.web.handler;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.permissionx.guolindev.PermissionX;
import com.prinodex.app.frame.video.RecordActivity;
import com.prinodex.app.frame.web.CallbackJSCommandHandler;
import com.prinodex.app.frame.web.JSCommandRequest;
import com.prinodex.app.frame.web.JavaScriptInterface;

import org.json.JSONObject;

public class GetVideoJSCommandHandler extends CallbackJSCommandHandler {

    public GetVideoJSCommandHandler(int requestCode) {
        super(requestCode);
    }

    @Override
    public void execute(JSCommandRequest request, Activity activity) {
        PermissionX.init((FragmentActivity) activity)
                .permissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                .explainReasonBeforeRequest()
                .onExplainRequestReason((scope, deniedList) -> scope.showRequestReasonDialog(deniedList, "录像需要申请以下权限", "允许", "不允许"))
                .onForwardToSettings((scope, deniedList) -> scope.showForwardToSettingsDialog(deniedList, "您需要到系统设置内开启相应权限", "确定", "取消"))
                .request((allGranted, grantedList, deniedList) -> {
                    // A denial of any permission starts nothing, and the page gets no callback.
                    if (allGranted) {
                        String callbackId = request.getCallbackid();
                        String type = request.getType();
                        String uploadUrl = request.getJsonObject().optString("uploadUrl");
                        Intent intent = new Intent(activity, RecordActivity.class);
                        // The id goes out under "callBackId" but is read back under "callackId",
                        // so RecordActivity must write the latter.
                        intent.putExtra("callBackId", callbackId);
                        intent.putExtra("type", type);
                        intent.putExtra("uploadUrl", uploadUrl);
                        // The handler's requestCode ties the finished recording to
                        // onActivityResult below.
                        activity.startActivityForResult(intent, requestCode);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, JavaScriptInterface jsi) {
        // Results belonging to other handlers pass through here and are ignored.
        if (requestCode != this.requestCode) {
            return;
        }
        if (data == null) {
            return;
        }
        // No empty check here: a missing extra is concatenated as the literal null and the page
        // receives null as its result.
        String json = data.getStringExtra("return_json");
        String callbackId = data.getStringExtra("callackId");
        WebView webView = jsi.getWebview();
        // The callback id is escaped as a JavaScript string; json is spliced in unescaped and must
        // already be a valid literal.
        webView.loadUrl("javascript:mobile.onNativeResult(" + JSONObject.quote(String.valueOf(callbackId)) + "," + json + ")");
    }

}
