/*
 * Asks for the camera permission through PermissionX, then starts a barcode or QR scanner for a
 * result, and later passes the scanned text to the page's callback. A scanType of "BarCode" picks
 * ScanActivity with type BARCODE. Any other value, including a missing key, picks CaptureActivity.
 * Both launches use REQUEST_CODE_QRSCAN and carry the callback id and the chooseImg flag.
 * onActivityResult reads the callback id back from the result extras, so the reply reaches the
 * JavaScript callback that started the scan.
 */
package com.prinodex.app.frame.web.handler;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.permissionx.guolindev.PermissionX;
import com.prinodex.app.frame.scan.CaptureActivity;
import com.prinodex.app.frame.scan.ScanActivity;
import com.prinodex.app.frame.web.CallbackJSCommandHandler;
import com.prinodex.app.frame.web.JSCommand;
import com.prinodex.app.frame.web.JSCommandRequest;
import com.prinodex.app.frame.web.JavaScriptInterface;

/**
 * 用于条码和二维码扫描
 */
public class ScanJSCommandHandler extends CallbackJSCommandHandler {
    public ScanJSCommandHandler(int requestCode) {
        super(requestCode);
    }
    @Override
    public void execute(JSCommandRequest jsCommandRequest, Activity activity) {

        //权限申请
        PermissionX.init((FragmentActivity)activity )
                .permissions(Manifest.permission.CAMERA)
                .explainReasonBeforeRequest()
                .onExplainRequestReason((scope, deniedList) -> {
                    scope.showRequestReasonDialog(deniedList, "扫描二维码需要使用摄像头", "允许", "不允许");
                })
                .onForwardToSettings((scope, deniedList) -> {
                    scope.showForwardToSettingsDialog(deniedList, "您需要到系统设置内开启摄像头权限", "确定", "取消");
                })
                .request((allGranted, grantedList, deniedList) -> {

                    // If any permission is denied, no scanner starts and the page's callback is
                    // never called.
                    if(allGranted) {

                        String scanType = jsCommandRequest.getJsonObject().optString("scanType");
                        // optBoolean gives false when "chooseImg" is absent.
                        boolean chooseImg = jsCommandRequest.getJsonObject().optBoolean("chooseImg");
                        if ("BarCode".equals(scanType)) {
                            Intent intent = new Intent(activity, ScanActivity.class);
                            intent.putExtra("JS_INTERFACE_ID", jsCommandRequest.getJsInterfaceId());
                            intent.putExtra("type", "BARCODE");
                            intent.putExtra("chooseImg", chooseImg);
                            intent.putExtra("callbackid", jsCommandRequest.getCallbackid());
                            activity.startActivityForResult(intent, JSCommand.REQUEST_CODE_QRSCAN);
                        } else {
                            Intent intent = new Intent(activity, CaptureActivity.class);
                            intent.putExtra("JS_INTERFACE_ID", jsCommandRequest.getJsInterfaceId());
                            intent.putExtra("callbackid", jsCommandRequest.getCallbackid());
                            intent.putExtra("chooseImg", chooseImg);
                            activity.startActivityForResult(intent, JSCommand.REQUEST_CODE_QRSCAN);
                        }
                    }

                });


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, JavaScriptInterface javaScriptInterface) {
        // A result is passed on only when it has this request code and RESULT_OK. A cancelled scan
        // sends nothing to the page, and a RESULT_OK result is expected to carry a data intent.
        if(requestCode==JSCommand.REQUEST_CODE_QRSCAN && resultCode== Activity.RESULT_OK){
            Bundle bundle = data.getExtras();
            String result = escapeJs(bundle.getString("result"));
            String callbackID = escapeJs(bundle.getString("callbackid"));

            // Both values go through escapeJs, so scanned content cannot break out of the quoted
            // arguments.
            javaScriptInterface.getWebview().loadUrl("javascript:mobile.onNativeResult('" + callbackID + "','" + result + "')");
        }
    }

    /**
     * 转义扫描内容，避免其破坏JS字符串或被当作脚本执行
     */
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
