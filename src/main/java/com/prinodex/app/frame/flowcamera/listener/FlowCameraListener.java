package com.prinodex.app.frame.flowcamera.listener;

import androidx.annotation.Nullable;

import java.io.File;

/**
 * What CustomCameraView reports: a confirmed photo or video, or a failure.
 */
public interface FlowCameraListener {

    void captureSuccess(File file);

    void recordSuccess(File file);

    void onError(int videoCaptureError, String message, @Nullable Throwable cause);
}
