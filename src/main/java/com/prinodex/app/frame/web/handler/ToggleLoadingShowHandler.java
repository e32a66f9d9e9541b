/*
 * Shows or hides the shared loading dialog at the page's request, with the request's "message" as
 * its text.
 */
package com.prinodex.app.frame.web.handler;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;

import com.prinodex.app.frame.util.DialogUtil;
import com.prinodex.app.frame.web.JSCommandHandler;
import com.prinodex.app.frame.web.JSCommandRequest;

import org.json.JSONObject;

/**
 * 设置Loading显示隐藏的
 */
public class ToggleLoadingShowHandler extends JSCommandHandler {
    @Override
    public void execute(JSCommandRequest jsCommandRequest, Activity activity) {
        JSONObject jsonObject = jsCommandRequest.getJsonObject();

        String tip = jsonObject.optString("message");
        Dialog mLoadingDialog = DialogUtil.getLoadingDialog(activity, tip);
        if(null == mLoadingDialog) {
            return;
        }
        // Only a non-empty message on a dialog not yet showing opens it and registers it with
        // DialogUtil. An empty message, or a dialog already showing, closes it and clears the
        // registration.
        if (!mLoadingDialog.isShowing() && !TextUtils.isEmpty(tip)) {
            mLoadingDialog.show();
            DialogUtil.setDialogWidth(mLoadingDialog, 270);
            DialogUtil.setLoadingDialog(mLoadingDialog);
        } else {
            mLoadingDialog.dismiss();
            DialogUtil.setLoadingDialog(null);
        }
    }
}
