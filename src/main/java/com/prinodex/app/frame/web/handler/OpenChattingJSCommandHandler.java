/*
 * Handles a request to open a chat, only when the app config has IM mode on. It reads the required
 * userid, resolves an IM id through getImId, and shows a toast when userid is empty.
 */
package com.prinodex.app.frame.web.handler;

import android.app.Activity;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.util.StringUtil;
import com.prinodex.app.frame.util.ToastUtil;
import com.prinodex.app.frame.web.JSCommandHandler;
import com.prinodex.app.frame.web.JSCommandRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenChattingJSCommandHandler extends JSCommandHandler {

    @Override
    public void execute(JSCommandRequest request, Activity activity) {
        // With IM mode off, a toast is shown and nothing else is read from the request.
        if (!AppConfig.getInstance().isOpenImMode()) {
            ToastUtil.toastLong(R.string.nonsupotr_chat);
            return;
        }
        JSONObject jsonObject = request.getJsonObject();
        try {
            // getString throws when userid is missing; the exception is only printed, and no toast
            // appears.
            String userId = jsonObject.getString("userid");
            getImId(jsonObject);
            if (StringUtil.isEmpty(userId)) {
                ToastUtil.toastLong(R.string.not_exist_account);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes imid from the request, falling back to the configured "imid" value when it is missing
     * or empty.
     */
    private String getImId(JSONObject jsonObject) {
        String imid = null;
        try {
            imid = jsonObject.getString("imid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (StringUtil.isEmpty(imid)) {
            imid = AppConfig.getInstance().getConfig("imid");
        }
        return imid;
    }
}
