/*
 * Handlers that take back an activity result, chosen by request code, implement this.
 */
package com.prinodex.app.frame.web;

import android.content.Intent;

public interface JSCommandCallbackHandler {

    void onActivityResult(int requestCode, int resultCode, Intent data, JavaScriptInterface jsInterface);

}
