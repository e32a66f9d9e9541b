/*
 * A callback interface with one method, onLife, and two event-name constants, onPause and
 * onResume.
 */
package com.prinodex.app.frame.web.webview;

public interface WebLifeCycleListener {
    String PAUSE = "onPause";
    String RESUME = "onResume";
    void onLife(String type);
}
