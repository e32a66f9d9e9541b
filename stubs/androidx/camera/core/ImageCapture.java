// Stand-in for androidx.camera (a camera device; the served CameraX versions lack CameraView): the capture types
// CameraView.takePicture takes and answers with.
package androidx.camera.core;

import androidx.annotation.NonNull;

import java.io.File;

public final class ImageCapture {
    private ImageCapture() {
    }

    public interface OnImageSavedCallback {
        void onImageSaved(@NonNull OutputFileResults outputFileResults);

        void onError(@NonNull ImageCaptureException exception);
    }

    /** Where a capture is written. */
    public static final class OutputFileOptions {
        private final File file;

        private OutputFileOptions(File file) {
            this.file = file;
        }

        public File getFile() {
            return file;
        }

        public static final class Builder {
            private final File file;

            public Builder(@NonNull File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    /** Handed to onImageSaved once the capture's file is written. */
    public static final class OutputFileResults {
    }
}
