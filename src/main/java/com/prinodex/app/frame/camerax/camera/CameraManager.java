/*
 * Single shared capture helper: getInstance records the output path in a static field and returns
 * the one instance, and takePicture saves a photo to that path. CameraX runs the inner callback
 * directly on its own thread, and each result is re-posted to the main looper before it reaches
 * the caller's callback.
 */
package com.prinodex.app.frame.camerax.camera;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.view.CameraView;

import java.io.File;

public class CameraManager implements CameraAction{
    private static CameraManager sCameraManager = new CameraManager();
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Overwritten by every getInstance call, so all callers share whichever path was set last.
     */
    private static String filePath = null;

    private CameraManager(){

    }
    public static  CameraManager getInstance(String path) {
        filePath = path;
        return sCameraManager;
    }

    @Override
    public void takePicture(CameraView cameraView, ImageCapture.OnImageSavedCallback callback) {
        // filePath must be non-null here, because new File(null) throws NullPointerException.
        File file = new File(filePath);

        ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(file)
                .build();

        // Runnable::run executes the callback on the thread CameraX delivers it on; the handler
        // below moves it to the main thread.
        cameraView.takePicture(outputFileOptions, Runnable::run, new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved( @NonNull ImageCapture.OutputFileResults outputFileResults) {
                //回调给主线程
                handler.post(() -> callback.onImageSaved(outputFileResults));
            }
            @Override
            public void onError( @NonNull ImageCaptureException exception) { handler.post(() -> callback.onError(exception));
            }
        });
    }

    @Override
    public void startRecording(CameraView cameraView) {

    }
}
