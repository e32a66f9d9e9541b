/*
 * Opens the phone dialer for the number in the command's "phone" key. An empty number shows an
 * error toast instead. A missing key throws JSONException, which is only printed.
 */
package com.prinodex.app.frame.web.handler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.prinodex.app.frame.R;
import com.prinodex.app.frame.util.ToastUtil;
import com.prinodex.app.frame.web.JSCommandHandler;
import com.prinodex.app.frame.web.JSCommandRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CallPhoneJSCommandHandler extends JSCommandHandler {
    @Override
    public void execute(JSCommandRequest request, Activity activity) {
        JSONObject jsonObject = request.getJsonObject();
        try {
            String phone = jsonObject.getString("phone");
            if(TextUtils.isEmpty(phone)){
                ToastUtil.toastLong(R.string.error_phoneno);
                return;
            }
            // ACTION_DIAL only fills in the number in the dialer, so the user still has to start
            // the call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            Uri data = Uri.parse("tel:" + phone);
            intent.setData(data);
            activity.startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
