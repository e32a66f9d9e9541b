/*
 * Opens UploadFileActivity with the calling page's JavaScript interface id as the extra
 * JS_INTERFACE_ID. It uses startActivity, not startActivityForResult, so no result comes back
 * through this handler.
 */
package com.prinodex.app.frame.web.handler;

import android.app.Activity;
import android.content.Intent;

import com.prinodex.app.frame.upload.UploadFileActivity;
import com.prinodex.app.frame.web.JSCommandHandler;
import com.prinodex.app.frame.web.JSCommandRequest;

public class UploadJSCommandHandler extends JSCommandHandler {
    @Override
    public void execute(JSCommandRequest jsCommandRequest,Activity activity) {
        Intent intent = new Intent(activity, UploadFileActivity.class);
        intent.putExtra("JS_INTERFACE_ID", jsCommandRequest.getJsInterfaceId());
        activity.startActivity(intent);
    }
}
