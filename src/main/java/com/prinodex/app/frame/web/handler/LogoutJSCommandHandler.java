/*
 * Signs the user out, either immediately or after a confirmation dialog, depending on the
 * request's isAsk flag.
 */
package com.prinodex.app.frame.web.handler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.prinodex.app.frame.R;
import com.prinodex.app.frame.web.JSCommandHandler;
import com.prinodex.app.frame.web.JSCommandRequest;

public class LogoutJSCommandHandler extends JSCommandHandler {
    @Override
    public void execute(JSCommandRequest request, final Activity activity) {
        // optBoolean yields false when isAsk is missing, so the default is an immediate sign-out.
        boolean isAsk = request.getJsonObject().optBoolean("isAsk");
        if (!isAsk) {
            mainApp.signOffActivity(activity);
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(text(R.string.exit_account) + "?")
                .setPositiveButton(text(R.string.sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mainApp.signOffActivity(activity);
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton(text(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create();
        // Back presses and outside taps cannot close the dialog, so the user must pick one of the
        // two buttons.
        dialog.setCancelable(false);
        dialog.show();
    }
}
