/*
 * Closes the current activity and hands the page's message back to the activity that started it,
 * as a RESULT_OK result intent. The target class, callback id and JavaScript interface id are
 * taken from the extras of the intent that opened this activity. When there are no extras, the
 * class defaults to PrinodexWebViewClient, the callback id to "" and the interface id to the
 * request's own.
 */
package com.prinodex.app.frame.web.handler;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.prinodex.app.frame.web.JSCommandHandler;
import com.prinodex.app.frame.web.JSCommandRequest;
import com.prinodex.app.frame.web.JavaScriptInterfaceSupport;
import com.prinodex.app.frame.web.webview.PrinodexWebViewClient;

/**
 * 关闭当前页面，并将结果、回调ID和JavaScriptInterface ID返回给调用方
 */
public class ResultActivityJSCommandHandler extends JSCommandHandler {
    @Override
    public void execute(JSCommandRequest jsCommandRequest, Activity activity) {

        String message = jsCommandRequest.getMessage();
        Class clazz = null;
        String callbackID = "";
        long jsInterfaceID = jsCommandRequest.getJsInterfaceId();
        Bundle bundle = activity.getIntent().getExtras();
        if(bundle!=null) {
            // The casts assume the launcher stored a Class under "activityname" and a String under
            // "callbackid". A wrong type throws ClassCastException.
            clazz = (Class)activity.getIntent().getExtras().get("activityname");
            callbackID = (String) activity.getIntent().getExtras().get("callbackid");
            // An interface found on the launching intent overrides the id taken from the request.
            if(JavaScriptInterfaceSupport.find(activity.getIntent())!=null){
                jsInterfaceID = JavaScriptInterfaceSupport.find(activity.getIntent()).getId();
            }
        }

        Intent intent = new Intent(activity, clazz==null?PrinodexWebViewClient.class:clazz);
        intent.putExtra("JS_INTERFACE_ID",jsInterfaceID);
        intent.putExtra("result",message);
        intent.putExtra("callbackid",callbackID);

        // setResult must run before finish, or the caller does not get this intent.
        activity.setResult(Activity.RESULT_OK,intent);
        activity.finish();
    }
}
