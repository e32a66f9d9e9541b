/*
 * Reports a successful login by calling onActivityResult of LoginWebViewActivity directly, with
 * REQUEST_CODE_SIGNON_SUCCESS, RESULT_OK and the activity's own launch intent. On any other
 * activity type it does nothing.
 */
package com.prinodex.app.frame.web.handler;

import android.app.Activity;
import android.content.Intent;

import com.prinodex.app.frame.begin.LoginWebViewActivity;
import com.prinodex.app.frame.web.JSCommand;
import com.prinodex.app.frame.web.JSCommandHandler;
import com.prinodex.app.frame.web.JSCommandRequest;

/**
 * 登录页面-登录
 */
public class SignOnSuccessJSCommandHandler extends JSCommandHandler {
    @Override
    public void execute(JSCommandRequest jsCommandRequest, Activity activity) {
        final Intent intent =  activity.getIntent();
        if (activity instanceof LoginWebViewActivity){
            LoginWebViewActivity loginWebViewActivity = (LoginWebViewActivity)activity;
            // This is a plain method call, not delivery by the framework, so it runs at once on
            // the caller's thread.
            loginWebViewActivity.onActivityResult(JSCommand.REQUEST_CODE_SIGNON_SUCCESS, Activity.RESULT_OK,intent);
        }
    }
}
