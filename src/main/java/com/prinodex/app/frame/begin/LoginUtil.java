/*
 * Opens the login web screen as the only activity of a fresh task, replacing whatever that task
 * held.
 */
package com.prinodex.app.frame.begin;

import android.content.Context;
import android.content.Intent;

public class LoginUtil {

    public static void skipToLogin(Context context) {
        Intent intent = new Intent(context, LoginWebViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
