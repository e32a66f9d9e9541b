// Stand-in for androidx.camera's CameraView (a camera device; the served CameraX versions lack CameraView). It keeps
// the lifecycle it is bound to. takePicture, while bound to a lifecycle that is not
// destroyed, writes a 480x640 solid grey JPEG (Bitmap.compress, quality 90) to the options' file on a background
// thread, then calls onImageSaved through the executor, or onError when not bound or the file can't be written.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

public class CameraView extends View {
    private static final int PICTURE_WIDTH = 480;
    private static final int PICTURE_HEIGHT = 640;

    private LifecycleOwner lifecycleOwner;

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
}
