// Stand-in for androidx.camera (a camera device; the served CameraX versions lack CameraView): a failed capture.
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    public ImageCaptureException(String message, Throwable cause) {
        super(message, cause);
    }
}
