/*
 * Sets the title shown for the current web page from the command's "title" value. On
 * PrinodexTabMainActivity the title goes to that activity's setTitle. On any other activity it is
 * written to the view with id title on the UI thread. An empty title changes nothing.
 */
package com.prinodex.app.frame.web.handler;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.TextView;

import com.prinodex.app.frame.R;
import com.prinodex.app.frame.index.PrinodexTabMainActivity;
import com.prinodex.app.frame.web.JSCommandHandler;
import com.prinodex.app.frame.web.JSCommandRequest;

import org.json.JSONObject;

/**
 * 设置标题
 */
public class SetActivityTitleJSCommandHandler extends JSCommandHandler {
    @Override
    public void execute(final JSCommandRequest jsCommandRequest, final Activity activity) {
        JSONObject jsonObject = jsCommandRequest.getJsonObject();
        try {
            // getString throws JSONException when "title" is absent. The catch below only logs it,
            // so the title stays as it was.
            final String title = jsonObject.getString("title");
            //忽略空标题
            if(TextUtils.isEmpty(title)){
                return;
            }

            // The lookup is used only in the else branch. It returns null when the layout has no
            // such view, and then nothing is updated.
            final TextView titleView = activity.findViewById(R.id.title);
            if(activity instanceof PrinodexTabMainActivity) {
                PrinodexTabMainActivity prinodexTabMainActivity = (PrinodexTabMainActivity)activity;
                //标题更新通知
                prinodexTabMainActivity.setTitle(title);
            }else {
                if (titleView != null) {
                    // runOnUiThread makes setText run on the UI thread, as view changes require,
                    // whatever thread calls execute.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            titleView.setText(title);
                        }
                    });
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }
}
