/*
 * Starts an NFC reading screen as text or as a URI and passes what was read back to the web page.
 * Both start paths and onActivityResult use the JSCommand.REQUEST_CODE_NFC_READ constant, not the
 * requestCode given to the constructor, so they must stay in step.
 */
package com.prinodex.app.frame.web.handler;

import android.app.Activity;
import android.content.Intent;

import com.prinodex.app.frame.nfc.NFCUtil;
import com.prinodex.app.frame.web.CallbackJSCommandHandler;
import com.prinodex.app.frame.web.JSCommand;
import com.prinodex.app.frame.web.JSCommandRequest;
import com.prinodex.app.frame.web.JavaScriptInterface;

import org.json.JSONObject;

/**
 * @Description: 读取NFC信息
 * @Params: type为text时读取文本, 否则读取URI
 */
public class NFCReadJSCommandHandler extends CallbackJSCommandHandler {

    public NFCReadJSCommandHandler(int requestCode) {
        super(requestCode);
    }

    @Override
    public void execute(JSCommandRequest request, Activity activity) {
        // optString returns an empty string when type is absent, so anything other than "text"
        // reads a URI.
        String type = request.getJsonObject().optString("type");
        if ("text".equals(type)) {
            NFCUtil.startReadNFCActivity(activity, JSCommand.REQUEST_CODE_NFC_READ, request.getCallbackid());
        } else {
            NFCUtil.startReadNFCUriActivity(activity, JSCommand.REQUEST_CODE_NFC_READ, request.getCallbackid());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, JavaScriptInterface jsi) {
        // Only a successful read with the NFC request code answers the page; a cancel sends
        // nothing.
        if (requestCode == JSCommand.REQUEST_CODE_NFC_READ && resultCode == Activity.RESULT_OK) {
            String nfcText = data.getStringExtra("text");
            // The reading screen must return the id under the lowercase "callbackid" key.
            String callbackid = data.getStringExtra("callbackid");
            // 标签内容转义后再拼入脚本
            jsi.getWebview().loadUrl("javascript:mobile.onNativeResult(" + JSONObject.quote(String.valueOf(callbackid)) + "," + JSONObject.quote(String.valueOf(nfcText)) + ")");
        }
    }
}
