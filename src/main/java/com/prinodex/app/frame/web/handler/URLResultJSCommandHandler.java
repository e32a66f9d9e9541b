/*
 * Opens a new web view activity for the URL in the command, and later passes the result that
 * activity returns under REQUEST_CODE_URL4RESULT to the page's JavaScript callback. execute reads
 * display, full-screen, image-preview, watermark, auth and "sps" options from the command's JSON.
 * It starts OpenDoorWebViewActivity when openDoor is true; otherwise it starts
 * PrinodexWebViewNoSwipeActivity or PrinodexWebViewActivity depending on isNoSwipe.
 * onActivityResult escapes the returned result and callback id, and sends "error" with an empty id
 * when no data intent comes back.
 */
package com.prinodex.app.frame.web.handler;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.prinodex.app.frame.deling.OpenDoorWebViewActivity;
import com.prinodex.app.frame.web.CallbackJSCommandHandler;
import com.prinodex.app.frame.web.JSCommand;
import com.prinodex.app.frame.web.JSCommandRequest;
import com.prinodex.app.frame.web.JavaScriptInterface;
import com.prinodex.app.frame.web.activity.PrinodexWebViewActivity;
import com.prinodex.app.frame.web.activity.PrinodexWebViewNoSwipeActivity;

import org.json.JSONObject;

public class URLResultJSCommandHandler extends CallbackJSCommandHandler {
    public URLResultJSCommandHandler(int requestCode) {
        super(requestCode);
    }
    @Override
    public void execute(JSCommandRequest jsCommandRequest, Activity activity) {
        String url = jsCommandRequest.getUrl();
        // A null or empty URL opens nothing and sends no reply to the page.
        if(url==null || url.length()<=0){
            return;
        }

        boolean isNoSwipe = jsCommandRequest.isNoSwipe();
        boolean openDoor = false;
        String watermark = jsCommandRequest.getJsonObject().optString("watermark");
        Long jsInterfaceID = jsCommandRequest.getJsInterfaceId();
        String title = jsCommandRequest.getTitle();
        String callbackid = jsCommandRequest.getCallbackid();
        String showleftbutton = jsCommandRequest.getShowleftbutton();
        String menus = jsCommandRequest.getMenus();
        //字体大小控制
        int display = jsCommandRequest.getJsonObject().optInt("display", 0);
        //是否全屏显示
        boolean fullScreen = jsCommandRequest.getJsonObject().optBoolean("fullScreen");
        //是否允许图片预览
        boolean previewImage = jsCommandRequest.getJsonObject().optBoolean("previewImage");
        //是否开门跳转
        openDoor = jsCommandRequest.getJsonObject().optBoolean("openDoor");
        //是否直接登录
        boolean isAuth = jsCommandRequest.getJsonObject().optBoolean("isAuth");
        // addTicket is always true, and it is passed to every one of the three start methods.
        boolean addTicket = true;

        // optJSONObject returns null when "sps" is missing or is not an object, and that null is
        // passed on as is.
        JSONObject jsonObject = jsCommandRequest.getJsonObject().optJSONObject("sps");

        // openDoor takes priority over isNoSwipe. The open-door start takes no display argument,
        // so the font-size setting is dropped on that path.
        if(openDoor){
            //开门的
            OpenDoorWebViewActivity.start(activity,jsInterfaceID,url, callbackid, showleftbutton, title, menus,addTicket,fullScreen, previewImage, watermark, isAuth, jsonObject);
        }else {
            if(isNoSwipe) {
                PrinodexWebViewNoSwipeActivity.start(activity,jsInterfaceID,url, callbackid, showleftbutton, title, menus, addTicket, fullScreen, previewImage, watermark, display, isAuth, jsonObject);
            }else{
                PrinodexWebViewActivity.start(activity,jsInterfaceID,url, callbackid, showleftbutton, title, menus, addTicket, fullScreen, previewImage, watermark, display, isAuth, jsonObject);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, JavaScriptInterface javaScriptInterface) {
        // resultCode is not checked, so a cancelled page is also reported when it returns a data
        // intent.
        if(requestCode==JSCommand.REQUEST_CODE_URL4RESULT){
            if(data!=null) {
                Bundle bundle = data.getExtras();
                String result = escapeJs(bundle.getString("result"));
                String callbackID = escapeJs(bundle.getString("callbackid"));
                // Both values go through escapeJs, so they cannot close the quoted arguments of
                // the call.
                javaScriptInterface.getWebview().loadUrl("javascript:mobile.onNativeResult('" + callbackID + "','" + result + "')");
            }else{
                // With no data there is no callback id to return, so an empty id and "error" are
                // sent.
                javaScriptInterface.getWebview().loadUrl("javascript:mobile.onNativeResult('" + "" + "','" + "error" + "')");
            }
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
