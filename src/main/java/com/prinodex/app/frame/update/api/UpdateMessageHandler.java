/*
 * A plain Handler subclass that adds no behaviour. Each constructor passes its arguments unchanged
 * to the matching Handler constructor.
 */
package com.prinodex.app.frame.update.api;

import android.os.Handler;
import android.os.Looper;

public class UpdateMessageHandler extends Handler {
    public UpdateMessageHandler() {
        super();
    }

    public UpdateMessageHandler(Callback callback) {
        super(callback);
    }

    public UpdateMessageHandler(Looper looper) {
        super(looper);
    }

    public UpdateMessageHandler(Looper looper, Callback callback) {
        super(looper, callback);
    }
}
