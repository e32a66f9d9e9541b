// Stand-in for androidx.camera's CameraView (a camera device; the served CameraX versions lack CameraView). It keeps
// the lifecycle it is bound to. takePicture, while bound to a lifecycle that is not
// destroyed, writes a 480x640 solid grey JPEG (Bitmap.compress, quality 90) to the options' file on a background
// thread, then calls onImageSaved through the executor, or onError when not bound or the file can't be written.
// A recording (startRecording, not in IMAGE capture mode) is, on stopRecording, a placeholder MP4 written to its
// file on a background thread: an ftyp box and a moov box whose mvhd gives the duration recorded, with no tracks;
// then onVideoSaved through the executor, or onError (ERROR_FILE_IO) when the file can't be written.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.VideoCapture;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

public class CameraView extends View {
    private static final int PICTURE_WIDTH = 480;
    private static final int PICTURE_HEIGHT = 640;

    /** What the camera captures. */
    public enum CaptureMode {
        IMAGE, VIDEO
    }

    private LifecycleOwner lifecycleOwner;
    private CaptureMode captureMode = CaptureMode.IMAGE;
    private File recordingFile;
    private Executor recordingExecutor;
    private VideoCapture.OnVideoSavedCallback recordingCallback;
    private long recordingStart;

    private final LifecycleEventObserver lifecycleObserver = (source, event) -> {
        if (event == Lifecycle.Event.ON_DESTROY) {
            unbind();
        }
    };

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindToLifecycle(LifecycleOwner owner) {
        unbind();
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }
        lifecycleOwner = owner;
        owner.getLifecycle().addObserver(lifecycleObserver);
    }

    private void unbind() {
        if (lifecycleOwner != null) {
            lifecycleOwner.getLifecycle().removeObserver(lifecycleObserver);
            lifecycleOwner = null;
        }
    }

    public void setFlash(int flashMode) {
    }

    public void enableTorch(boolean torch) {
    }

    /** Switches between the back and the front lens. */
    public void toggleCamera() {
    }

    public void takePicture(ImageCapture.OutputFileOptions outputFileOptions, Executor executor,
                            ImageCapture.OnImageSavedCallback callback) {
        if (lifecycleOwner == null) {
            executor.execute(() -> callback.onError(
                    new ImageCaptureException("the camera is not bound to a lifecycle", null)));
            return;
        }
        new Thread(() -> {
            Bitmap bitmap = Bitmap.createBitmap(PICTURE_WIDTH, PICTURE_HEIGHT, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.GRAY);
            IOException failure = null;
            try (OutputStream out = new FileOutputStream(outputFileOptions.getFile())) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    failure = new IOException("JPEG encoding failed");
                }
            } catch (IOException e) {
                failure = e;
            } finally {
                bitmap.recycle();
            }
            if (failure == null) {
                executor.execute(() -> callback.onImageSaved(new ImageCapture.OutputFileResults()));
            } else {
                ImageCaptureException exception = new ImageCaptureException(
                        "cannot write " + outputFileOptions.getFile(), failure);
                executor.execute(() -> callback.onError(exception));
            }
        }, "CameraView-capture").start();
    }

    public void setCaptureMode(CaptureMode captureMode) {
        this.captureMode = captureMode;
    }

    public void startRecording(File file, Executor executor, VideoCapture.OnVideoSavedCallback callback) {
        if (captureMode == CaptureMode.IMAGE) {
            throw new IllegalStateException("Can not record video under IMAGE capture mode.");
        }
        recordingFile = file;
        recordingExecutor = executor;
        recordingCallback = callback;
        recordingStart = SystemClock.elapsedRealtime();
    }

    public void stopRecording() {
        if (recordingFile == null) {
            return;
        }
        File file = recordingFile;
        Executor executor = recordingExecutor;
        VideoCapture.OnVideoSavedCallback callback = recordingCallback;
        long duration = SystemClock.elapsedRealtime() - recordingStart;
        recordingFile = null;
        new Thread(() -> {
            try {
                writePlaceholderVideo(file, duration);
                executor.execute(() -> callback.onVideoSaved(file));
            } catch (IOException e) {
                executor.execute(() -> callback.onError(VideoCapture.ERROR_FILE_IO, "cannot write " + file, e));
            }
        }, "CameraView-record").start();
    }

    private static void writePlaceholderVideo(File file, long durationMillis) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(24);
            out.writeBytes("ftypisom");
            out.writeInt(0x200);
            out.writeBytes("isommp41");
            out.writeInt(8 + 108);
            out.writeBytes("moov");
            out.writeInt(108);
            out.writeBytes("mvhd");
            out.writeInt(0);                // version 0, no flags
            out.writeInt(0);                // creation time
            out.writeInt(0);                // modification time
            out.writeInt(1000);             // timescale: millis
            out.writeInt((int) durationMillis);
            out.writeInt(0x00010000);       // rate 1.0
            out.writeShort(0x0100);         // volume 1.0
            out.writeShort(0);
            out.writeLong(0);
            int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
            for (int value : matrix) {
                out.writeInt(value);
            }
            for (int i = 0; i < 6; i++) {
                out.writeInt(0);            // pre-defined
            }
            out.writeInt(1);                // next track id
        }
    }
}
