/*
 * Opens SeaMoonCheckActivity with the serial number "sn" and the callback id. When that activity
 * returns RESULT_OK, the handler calls mobile.onNativeResult in the page with the returned
 * callback id and the "resultStr" extra. Both strings go through escapeJs before they are put into
 * the script.
 */
package com.prinodex.app.frame.web.handler;

import android.app.Activity;
import android.content.Intent;

import com.prinodex.app.frame.seamoon.SeaMoonCheckActivity;
import com.prinodex.app.frame.web.CallbackJSCommandHandler;
import com.prinodex.app.frame.web.JSCommand;
import com.prinodex.app.frame.web.JSCommandRequest;
import com.prinodex.app.frame.web.JavaScriptInterface;

/**
 * 打开设备检测页面并回传结果
 */
public class SeamoonCheckJSCommandHandler extends CallbackJSCommandHandler {
    public SeamoonCheckJSCommandHandler(int requestCode) {
        super(requestCode);
    }
    @Override
    public void execute(JSCommandRequest jsCommandRequest,Activity activity) {
        // A missing "sn" becomes "" and is still passed to the check activity.
        String sn = jsCommandRequest.getJsonObject().optString("sn");
        Intent intent = new Intent(activity, SeaMoonCheckActivity.class);
        intent.putExtra("callbackid",jsCommandRequest.getCallbackid());
        intent.putExtra("sn",sn);
        activity.startActivityForResult(intent,JSCommand.REQUEST_CODE_SEAMOON_CHECK);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, JavaScriptInterface javaScriptInterface) {
        // Any other request code or result code, a cancel included, is ignored, and the page gets
        // no reply.
        if(requestCode==JSCommand.REQUEST_CODE_SEAMOON_CHECK && resultCode== Activity.RESULT_OK){
            String result = escapeJs(data.getStringExtra("resultStr"));
            String callbackID = escapeJs(data.getStringExtra("callbackid"));
            javaScriptInterface.getWebview().loadUrl("javascript:mobile.onNativeResult('" + callbackID + "','" + result + "')");
        }
    }

    private static String escapeJs(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; j++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.toString();
    }

}
