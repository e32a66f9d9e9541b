/*
 * Camera operations performed on a CameraView; CameraManager implements both.
 */
package com.prinodex.app.frame.camerax.camera;

import androidx.camera.core.ImageCapture;
import androidx.camera.view.CameraView;

public interface CameraAction {
    void takePicture(CameraView cameraView, ImageCapture.OnImageSavedCallback callback);
    void startRecording(CameraView cameraView);
}
