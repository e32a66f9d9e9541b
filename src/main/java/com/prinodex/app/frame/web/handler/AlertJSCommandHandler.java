/*
 * Shows a native alert for a web page, with its text taken from the "message" key of the command
 * JSON. It fills a custom layout with the text and builds a dialog that cannot be cancelled and
 * has a single confirm button. It then shows the dialog through the activity's UI thread.
 */
package com.prinodex.app.frame.web.handler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.prinodex.app.frame.R;
import com.prinodex.app.frame.web.JSCommandHandler;
import com.prinodex.app.frame.web.JSCommandRequest;

import org.json.JSONException;

public class AlertJSCommandHandler extends JSCommandHandler {
    @Override
    public void execute(JSCommandRequest request, Activity activity) {
        // The message stays null when the key is missing or parsing throws, so the isEmpty check
        // below covers a missing key, a parse failure and an empty string alike.
        String message = null;
        try {
            message = request.getJsonObject().getString("message");
        } catch (JSONException e) {
        }
        if (TextUtils.isEmpty(message)) {
            return;
        }
        // The layout is inflated with mainApp, a field inherited from the base handler, while the
        // dialog itself is built on the activity.
        View view = LayoutInflater.from(mainApp).inflate(
                R.layout.alert_dialog, null,
                false);
        TextView tvMsg = view.findViewById(R.id.tv_msg);
        tvMsg.setText(message);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(text(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // runOnUiThread runs show() on the activity's UI thread, whatever thread execute was
        // called from.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder.show();
            }
        });
    }

}
