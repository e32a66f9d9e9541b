/*
 * Finishes right after creation. BaseActivity points its NFC tag PendingIntent at this activity.
 */
package com.prinodex.app.frame;

import android.app.Activity;
import android.os.Bundle;

public class EmptyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
