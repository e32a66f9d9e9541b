/*
 * Triggers sign-off by calling onActivityResult of PrinodexTabMainActivity directly, with
 * REQUEST_CODE_SIGNOFF, RESULT_OK and the activity's own launch intent. On any other activity type
 * it does nothing.
 */
package com.prinodex.app.frame.web.handler;

import android.app.Activity;
import android.content.Intent;

import com.prinodex.app.frame.index.PrinodexTabMainActivity;
import com.prinodex.app.frame.web.JSCommand;
import com.prinodex.app.frame.web.JSCommandHandler;
import com.prinodex.app.frame.web.JSCommandRequest;

/**
 * 退出登录
 */
public class SignOffJSCommandHandler extends JSCommandHandler {
    @Override
    public void execute(JSCommandRequest jsCommandRequest, Activity activity) {
        final Intent intent =  activity.getIntent();
        if (activity instanceof PrinodexTabMainActivity){
            PrinodexTabMainActivity prinodexTabMainActivity = (PrinodexTabMainActivity)activity;
            // This is a plain method call, not delivery by the framework, so it runs at once on
            // the caller's thread.
            prinodexTabMainActivity.onActivityResult(JSCommand.REQUEST_CODE_SIGNOFF, Activity.RESULT_OK,intent);
        }
    }
}
