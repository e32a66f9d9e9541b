/*
 * Callbacks that receive a string tag when something resumes or is shown.
 */
package com.prinodex.app.frame;

public interface LifeCycleListener {
    void onResume(String tag);

    void onShow(String tag);
}
