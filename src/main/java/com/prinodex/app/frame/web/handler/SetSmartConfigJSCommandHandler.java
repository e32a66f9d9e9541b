/*
 * Applies a configuration code from the command's "data" value. The code is passed to
 * ParseConfigCode.dealCodeInfo with the dealByParseResult callback. When that callback's
 * toSetConfig fires, it runs the base behaviour, then sends the user to login and finishes the
 * current activity. A missing "data" key or an exception while parsing shows the config_error
 * toast.
 */
package com.prinodex.app.frame.web.handler;

import android.app.Activity;

import com.prinodex.app.frame.R;
import com.prinodex.app.frame.begin.LoginUtil;
import com.prinodex.app.frame.config.DealByParseResult;
import com.prinodex.app.frame.config.ParseConfigCode;
import com.prinodex.app.frame.util.ToastUtil;
import com.prinodex.app.frame.web.JSCommandHandler;
import com.prinodex.app.frame.web.JSCommandRequest;

import org.json.JSONException;

/**
 * 配置信息设置
 */
public class SetSmartConfigJSCommandHandler extends JSCommandHandler {

    /**
     * The super call keeps the base handling of the code, and configSet runs only after it
     * returns.
     */
    private DealByParseResult dealByParseResult = new DealByParseResult(){
        @Override
        public void toSetConfig(Activity activity, String code) {
            super.toSetConfig(activity, code);
            configSet(activity);
        }
    };

    @Override
    public void execute(JSCommandRequest jsCommandRequest, Activity activity) {
        String data = null;
        try {
            data = jsCommandRequest.getJsonObject().getString("data");
        } catch (JSONException e) {
            // A missing key shows a short toast and stops before any parsing is tried.
            ToastUtil.toastShort(R.string.config_error);
            return;
        }

        dealJsonCode(data, activity);

    }

    /**
     * 处理配置信息
     */
    private void dealJsonCode(String code, Activity activity) {
        try {
            ParseConfigCode.dealCodeInfo(activity, code, dealByParseResult);
        } catch (Exception e) {
            e.printStackTrace();
            // A parse failure shows the same message as a long toast, and the activity stays open.
            ToastUtil.toastLong(R.string.config_error);
        }
    }

    /**
     * 配置设置
     */
    private void configSet(Activity activity) {
        LoginUtil.skipToLogin(activity);
        activity.finish();
    }
}
