package com.prinodex.app.frame.flowcamera.listener;

/**
 * A click on one of CustomCameraView's own buttons.
 */
public interface ClickListener {
    void onClick();
}
