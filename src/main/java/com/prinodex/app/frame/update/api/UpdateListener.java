/*
 * A single hook that is called when an update operation completes.
 */
package com.prinodex.app.frame.update.api;

public interface UpdateListener {
    public void onComplete();
}
