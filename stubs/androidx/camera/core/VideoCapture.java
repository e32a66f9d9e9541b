// Stand-in for androidx.camera (a camera device; the served CameraX versions lack CameraView): the callback
// CameraView.startRecording takes and answers with, and its error code for a file that can't be written.
package androidx.camera.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

public final class VideoCapture {
    public static final int ERROR_FILE_IO = 4;

    private VideoCapture() {
    }

    public interface OnVideoSavedCallback {
        void onVideoSaved(@NonNull File file);

        void onError(int videoCaptureError, @NonNull String message, @Nullable Throwable cause);
    }
}
