/*
 * Starts an audio recording screen for a web page once microphone and storage permissions are
 * granted, then hands that screen's result back to the page. execute builds a target .aac path in
 * the audio directory and launches AudioRecordActivity with the callback id, type, upload URL and
 * this handler's requestCode. onActivityResult accepts only that requestCode, reads the reply JSON
 * and callback id from the result intent, and calls mobile.onNativeResult in the WebView. An empty
 * reply is replaced by {"result":"failed"}.
 */
package com.prinodex.app.frame.web.handler;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.permissionx.guolindev.PermissionX;
import com.prinodex.app.frame.audio.AudioRecordActivity;
import com.prinodex.app.frame.util.FileUtil;
import com.prinodex.app.frame.util.GsonUtils;
import com.prinodex.app.frame.web.CallbackJSCommandHandler;
import com.prinodex.app.frame.web.JSCommandRequest;
import com.prinodex.app.frame.web.JavaScriptInterface;

import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class GetAudioJSCommandHandler extends CallbackJSCommandHandler {

    public GetAudioJSCommandHandler(int requestCode) {
        super(requestCode);
    }

    @Override
    public void execute(JSCommandRequest request, Activity activity) {
        // The cast requires a FragmentActivity; any other Activity fails here with a
        // ClassCastException before any permission is asked.
        PermissionX.init((FragmentActivity) activity)
                .permissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .explainReasonBeforeRequest()
                .onExplainRequestReason((scope, deniedList) -> scope.showRequestReasonDialog(deniedList, "录音需要申请以下权限", "允许", "不允许"))
                .onForwardToSettings((scope, deniedList) -> scope.showForwardToSettingsDialog(deniedList, "您需要到系统设置内开启相应权限", "确定", "取消"))
                .request((allGranted, grantedList, deniedList) -> {
                    // If any permission is denied nothing is launched, so the page never receives
                    // a callback for this request.
                    if (allGranted) {
                        // The .aac suffix is appended to whatever name getImageFileName builds
                        // from the "VOICE" prefix.
                        String fileName = JavaScriptInterface.getImageFileName("VOICE") + ".aac";
                        String filePath = FileUtil.getAudioFileDir() + File.separator + fileName;
                        // Passing requestCode is what routes the recording screen's result back to
                        // this handler's onActivityResult.
                        AudioRecordActivity.startActivity(activity, filePath, request.getCallbackid(), request.getType(), request.getJsonObject().optString("uploadUrl"), requestCode);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, JavaScriptInterface jsi) {
        // Results for every handler arrive through this method, so anything not started by this
        // handler is ignored.
        if (requestCode != this.requestCode) {
            return;
        }
        // Without a result intent there is no callback id, so the page is left unanswered.
        if (data == null) {
            return;
        }
        String json = data.getStringExtra("return_json");
        // The recording screen leaves the answer empty when the upload failed.
        if (TextUtils.isEmpty(json)) {
            json = getFileJson();
        }
        // The key is "callackId" as spelled here; the recording screen must put its id under
        // exactly this name.
        String callbackId = data.getStringExtra("callackId");
        WebView webView = jsi.getWebview();
        // The callback id is quoted as a JavaScript string, while json is inserted raw and must be
        // a valid literal. Example: id a1 with a failed upload gives
        // mobile.onNativeResult("a1",{"result":"failed"}).
        webView.loadUrl("javascript:mobile.onNativeResult(" + JSONObject.quote(String.valueOf(callbackId)) + "," + json + ")");
    }

    /**
     * Builds the fallback reply used when the recording screen returns no JSON.
     */
    private String getFileJson() {
        Map map = new HashMap();
        map.put("result", "failed");
        return GsonUtils.objToJson(map);
    }

}
