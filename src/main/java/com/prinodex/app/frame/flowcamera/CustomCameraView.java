/*
 * Builds every child in code, stacked in this FrameLayout: the CameraX preview, a VideoView and an
 * ImageView for results, a focus frame, a tip line and two bottom bars, of which one shows at a
 * time. The field state drives the flow: in TYPE_PREVIEW the shutter's touches call takePicture or
 * the delayed startRecord, whose callbacks call showPicture or playVideo; those switch state and
 * swap the bars. Retake goes through resetState back to the preview, and confirm passes the file
 * to FlowCameraListener. setBindToLifecycle has to be called for the preview to run, and it also
 * ties recording and playback to the owner.
 */
package com.prinodex.app.frame.flowcamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.VideoCapture;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.prinodex.app.frame.R;
import com.prinodex.app.frame.camerax.camera.CameraManager;
import com.prinodex.app.frame.flowcamera.listener.ClickListener;
import com.prinodex.app.frame.flowcamera.listener.FlowCameraListener;
import com.prinodex.app.frame.flowcamera.listener.OnVideoPlayPrepareListener;
import com.prinodex.app.frame.flowcamera.util.LogUtil;
import com.prinodex.app.frame.flowcamera.view.CameraView;
import com.prinodex.app.frame.language.TextTool;
import com.prinodex.app.frame.util.image.ImageUtil;

import java.io.File;

/**
 * A camera screen in one view: the preview, a shutter button (tap for a photo, hold for a video,
 * as the capture mode allows), then the result shown with a retake and a confirm button.
 * <p>
 * The preview, photos and videos go through androidx.camera's CameraView.
 */
public class CustomCameraView extends FrameLayout implements CameraView {
    /** Capture modes: photos only, videos only, or both. */
    private static final int BUTTON_STATE_ONLY_CAPTURE = 0x101;
    private static final int BUTTON_STATE_ONLY_RECORDER = 0x102;
    private static final int BUTTON_STATE_BOTH = 0x103;

    /** What is on screen: the preview, or a taken photo or video waiting for confirmation. */
    private static final int TYPE_PREVIEW = 0;
    private static final int TYPE_PICTURE = 1;
    private static final int TYPE_VIDEO = 2;

    /** CameraX's VideoCapture error code for an unknown error. */
    private static final int ERROR_UNKNOWN = 0;

    /** A press held this long starts a recording when photos are allowed too. */
    private static final long LONG_PRESS_MILLIS = 500;
    /**
     * A recording stopped before this many ms is deleted in onVideoSaved and a too-short tip is
     * shown instead of the result.
     */
    private static final long MIN_RECORD_MILLIS = 1500;

    /**
     * Runs the delayed recording start, the countdown ticks and the hiding of the focus frame;
     * ON_DESTROY clears all of these at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private androidx.camera.view.CameraView previewView;
    private VideoView videoView;
    private ImageView photoView;
    private View focusView;
    private TextView tipView;
    private LinearLayout captureBar;
    private LinearLayout confirmBar;

    /**
     * Kept so startPreviewCallback can bind the preview again after a retake; null until
     * setBindToLifecycle is called.
     */
    private LifecycleOwner lifecycleOwner;
    private FlowCameraListener flowCameraListener;
    private ClickListener leftClickListener;
    private int captureMode = BUTTON_STATE_BOTH;
    /**
     * In seconds; recordTick stops the recording once this much time has passed.
     */
    private int recordVideoMaxTime = 10;

    /**
     * Only TYPE_PREVIEW lets the shutter and the focus touch act; the retake and confirm buttons
     * pass the current value on.
     */
    private int state = TYPE_PREVIEW;
    /**
     * True from startRecord until stopRecord, and each of the two returns early when it already
     * has the wanted value.
     */
    private boolean recording;
    /** The recording being stopped was shorter than MIN_RECORD_MILLIS. */
    private boolean tooShort;
    /**
     * Taken from elapsedRealtime, so changes to the wall clock do not affect the countdown or the
     * too-short check.
     */
    private long recordStart;
    /**
     * Set when a recording starts and nulled once the file is deleted, so confirmState and
     * resetState skip a missing result.
     */
    private File videoFile;
    private File photoFile;

    /** Hides the first frame once the video under it is ready to play. */
    private final OnVideoPlayPrepareListener videoPlayPrepareListener = () -> photoView.setVisibility(GONE);

    /**
     * One Runnable instance, so ACTION_UP removes exactly the one that ACTION_DOWN posted.
     */
    private final Runnable startRecordRunnable = this::startRecord;

    private final Runnable recordTick = new Runnable() {
        @Override
        public void run() {
            long elapsed = SystemClock.elapsedRealtime() - recordStart;
            // The L makes the product long before it is compared with elapsed.
            if (elapsed >= recordVideoMaxTime * 1000L) {
                stopRecord();
                return;
            }
            // Remaining whole seconds: with a 10 s maximum and 3400 ms elapsed the tip reads 7s.
            setTip((recordVideoMaxTime - elapsed / 1000) + "s");
            // Waits until the next whole second since the start: at 3400 ms elapsed it waits 600
            // ms, so the ticks do not drift.
            handler.postDelayed(this, 1000 - elapsed % 1000);
        }
    };

    public CustomCameraView(Context context) {
        this(context, null);
    }

    public CustomCameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Children are added in drawing order, so each later one lies on top: preview, video, photo
     * (which covers the video until it is prepared), focus frame, tip, then the two bars.
     */
    private void initView(Context context) {
        setBackgroundColor(Color.BLACK);
        previewView = new androidx.camera.view.CameraView(context, null);
        addView(previewView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Only the lift of a finger moves the focus frame; returning true takes the whole gesture.
        previewView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                handleFocus(event.getX(), event.getY());
            }
            return true;
        });

        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        videoView.setVisibility(GONE);

        photoView = new ImageView(context);
        photoView.setBackgroundColor(Color.BLACK);
        addView(photoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        photoView.setVisibility(GONE);

        focusView = new View(context);
        GradientDrawable focusFrame = new GradientDrawable();
        focusFrame.setStroke(dp(2), Color.GREEN);
        focusView.setBackground(focusFrame);
        addView(focusView, new LayoutParams(dp(64), dp(64)));
        focusView.setVisibility(GONE);

        tipView = new TextView(context);
        tipView.setTextColor(Color.WHITE);
        tipView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LayoutParams tipParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Lifts the tip above the bars, which sit 30 dp from the bottom and are 80 dp tall.
        tipParams.bottomMargin = dp(130);
        addView(tipView, tipParams);

        captureBar = newBar(context);
        TextView back = newButton(context, "返回", Color.TRANSPARENT);
        // Does nothing when no leftClickListener is set.
        back.setOnClickListener(v -> {
            if (leftClickListener != null) {
                leftClickListener.onClick();
            }
        });
        TextView shutter = newButton(context, "", Color.WHITE);
        GradientDrawable round = new GradientDrawable();
        round.setShape(GradientDrawable.OVAL);
        round.setColor(Color.WHITE);
        round.setStroke(dp(6), Color.LTGRAY);
        shutter.setBackground(round);
        // A touch listener rather than a click one, so the length of the press can choose between
        // photo and video.
        shutter.setOnTouchListener(this::onShutterTouch);
        captureBar.addView(back, new LinearLayout.LayoutParams(dp(80), dp(80)));
        captureBar.addView(shutter, new LinearLayout.LayoutParams(dp(80), dp(80)));
        // An empty 80 dp slot balances the back button, keeping the shutter in the middle.
        captureBar.addView(new View(context), new LinearLayout.LayoutParams(dp(80), dp(80)));

        confirmBar = newBar(context);
        TextView cancel = newButton(context, "重拍", Color.DKGRAY);
        // Both buttons read state at click time, so they act on whichever result is on screen.
        cancel.setOnClickListener(v -> resetState(state));
        TextView confirm = newButton(context, "确定", Color.rgb(0x1E, 0x88, 0xE5));
        confirm.setOnClickListener(v -> confirmState(state));
        confirmBar.addView(cancel, new LinearLayout.LayoutParams(dp(80), dp(80)));
        confirmBar.addView(new View(context), new LinearLayout.LayoutParams(dp(80), dp(80)));
        confirmBar.addView(confirm, new LinearLayout.LayoutParams(dp(80), dp(80)));
        confirmBar.setVisibility(GONE);
        showModeTip();
    }

    /**
     * Each bar is added to this view at the bottom, 30 dp up; the two overlap and visibility
     * decides which one shows.
     */
    private LinearLayout newBar(Context context) {
        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        params.bottomMargin = dp(30);
        addView(bar, params);
        return bar;
    }

    private TextView newButton(Context context, String text, int color) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(Color.WHITE);
        GradientDrawable round = new GradientDrawable();
        round.setShape(GradientDrawable.OVAL);
        round.setColor(color);
        button.setBackground(round);
        return button;
    }

    private int dp(int value) {
        return ImageUtil.dp2px(getContext(), value);
    }

    /**
     * Looks the text up through TextTool, so the error tips follow the app's language.
     */
    private String text(int resId) {
        return TextTool.getInstance().getText(resId);
    }

    /**
     * Binds the preview to the owner, and stops recording and playback with it.
     */
    public void setBindToLifecycle(LifecycleOwner owner) {
        lifecycleOwner = owner;
        previewView.bindToLifecycle(owner);
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_PAUSE) {
                // Stopping here ends the take; onVideoSaved then shows it, or discards it when it
                // is too short.
                if (recording) {
                    stopRecord();
                }
                if (videoView.isPlaying()) {
                    videoView.pause();
                }
            } else if (event == Lifecycle.Event.ON_RESUME && state == TYPE_VIDEO) {
                videoView.start();
            } else if (event == Lifecycle.Event.ON_DESTROY) {
                // Drops any pending start, tick or focus hiding, so none of them runs after the
                // owner is gone.
                handler.removeCallbacksAndMessages(null);
                videoView.stopPlayback();
            }
        });
    }

    /**
     * One of BUTTON_STATE_ONLY_CAPTURE, BUTTON_STATE_ONLY_RECORDER, BUTTON_STATE_BOTH.
     */
    public void setCaptureMode(int captureMode) {
        // Only the tip changes now; the shutter checks canCapture and canRecord again on each
        // touch.
        this.captureMode = captureMode;
        showModeTip();
    }

    public void setRecordVideoMaxTime(int seconds) {
        this.recordVideoMaxTime = seconds;
    }

    public void setFlowCameraListener(FlowCameraListener flowCameraListener) {
        this.flowCameraListener = flowCameraListener;
    }

    public void setLeftClickListener(ClickListener leftClickListener) {
        this.leftClickListener = leftClickListener;
    }

    /**
     * Any mode but record-only allows photos, and any mode but capture-only allows video;
     * BUTTON_STATE_BOTH allows both.
     */
    private boolean canCapture() {
        return captureMode != BUTTON_STATE_ONLY_RECORDER;
    }

    private boolean canRecord() {
        return captureMode != BUTTON_STATE_ONLY_CAPTURE;
    }

    private void showModeTip() {
        if (canCapture() && canRecord()) {
            setTip("轻触拍照，按住摄像");
        } else if (canRecord()) {
            setTip("按住摄像");
        } else {
            setTip("轻触拍照");
        }
    }

    private boolean onShutterTouch(View v, MotionEvent event) {
        // Returning false while a result is shown leaves the shutter idle, so a result waiting for
        // confirmation cannot be replaced.
        if (state != TYPE_PREVIEW) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (canRecord()) {
                    // With both modes, recording starts only after a 500 ms hold; in record-only
                    // mode the delay is 0, so it starts on the next loop turn.
                    handler.postDelayed(startRecordRunnable, canCapture() ? LONG_PRESS_MILLIS : 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Removing the pending start first means a release before 500 ms takes a photo
                // instead of starting a video.
                handler.removeCallbacks(startRecordRunnable);
                if (recording) {
                    stopRecord();
                } else if (canCapture() && event.getAction() == MotionEvent.ACTION_UP) {
                    takePicture();
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Names each file by prefix and the current millis; getExternalCacheDir gives null when
     * external storage is unavailable, and the internal cache is used then.
     */
    private File newFile(String prefix, String suffix) {
        File dir = getContext().getExternalCacheDir();
        if (dir == null) {
            dir = getContext().getCacheDir();
        }
        return new File(dir, prefix + System.currentTimeMillis() + suffix);
    }

    private void takePicture() {
        photoFile = newFile("IMG_", ".jpg");
        previewView.setCaptureMode(androidx.camera.view.CameraView.CaptureMode.IMAGE);
        CameraManager.getInstance(photoFile.getAbsolutePath()).takePicture(previewView, new ImageCapture.OnImageSavedCallback() {
            @Override
            public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                // Decoding the saved file chooses the layout: a bitmap at least as tall as it is
                // wide, or a null one that failed to decode, counts as vertical.
                Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                boolean isVertical = bitmap == null || bitmap.getHeight() >= bitmap.getWidth();
                showPicture(bitmap, isVertical);
            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                // The view stays in the preview, so the user can simply try again.
                reportError(ERROR_UNKNOWN, exception.getMessage(), exception);
            }
        });
    }

    private void startRecord() {
        if (recording) {
            return;
        }
        // Set before the camera starts, so a fast ACTION_UP finds recording true and stops instead
        // of taking a photo.
        recording = true;
        recordStart = SystemClock.elapsedRealtime();
        videoFile = newFile("VID_", ".mp4");
        previewView.setCaptureMode(androidx.camera.view.CameraView.CaptureMode.VIDEO);
        previewView.startRecording(videoFile, ContextCompat.getMainExecutor(getContext()), new VideoCapture.OnVideoSavedCallback() {
            @Override
            public void onVideoSaved(@NonNull File file) {
                // stopRecord sets tooShort before it calls stopRecording, so the flag is ready
                // when this callback comes back on the main executor.
                if (tooShort) {
                    file.delete();
                    videoFile = null;
                    setTip(text(R.string.time_too_short));
                    return;
                }
                // firstFrame may be null; playVideo then shows the video without a placeholder.
                playVideo(firstFrame(file), file.getAbsolutePath());
            }

            @Override
            public void onError(int videoCaptureError, @NonNull String message, @Nullable Throwable cause) {
                // The failed file is deleted and the view stays in the preview with an error tip.
                videoFile.delete();
                videoFile = null;
                setTip(text(R.string.record_error));
                reportError(videoCaptureError, message, cause);
            }
        });
        // post, not postDelayed, so the first tick runs at once and shows the full time, e.g. 10s.
        handler.post(recordTick);
    }

    private void stopRecord() {
        if (!recording) {
            return;
        }
        recording = false;
        handler.removeCallbacks(recordTick);
        // A take stopped 1200 ms in is marked too short; one stopped at 1500 ms is kept.
        tooShort = SystemClock.elapsedRealtime() - recordStart < MIN_RECORD_MILLIS;
        previewView.stopRecording();
    }

    /**
     * Gives whichever frame the retriever picks, or null on any runtime failure; the retriever is
     * released in every case, and a failure to release is ignored.
     */
    private static Bitmap firstFrame(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private void reportError(int code, String message, Throwable cause) {
        LogUtil.e(code + ":" + message);
        if (flowCameraListener != null) {
            // String.valueOf turns a null message into the text null, so the listener never gets a
            // null message.
            flowCameraListener.onError(code, String.valueOf(message), cause);
        }
    }

    private void showResultBars() {
        captureBar.setVisibility(GONE);
        confirmBar.setVisibility(VISIBLE);
        // Hides the tip too, so mode hints do not show over a result.
        tipView.setVisibility(GONE);
    }

    /**
     * Leaves the photo or video of the given type unconfirmed, deletes it and goes back to the
     * preview.
     */
    @Override
    public void resetState(int type) {
        if (type == TYPE_VIDEO) {
            // The video is stopped before its file is deleted.
            stopVideo();
            if (videoFile != null) {
                videoFile.delete();
                videoFile = null;
            }
        } else if (type == TYPE_PICTURE && photoFile != null) {
            photoFile.delete();
            photoFile = null;
        }
        photoView.setVisibility(GONE);
        // Clearing the bitmap lets the last photo or first frame be freed.
        photoView.setImageBitmap(null);
        confirmBar.setVisibility(GONE);
        captureBar.setVisibility(VISIBLE);
        previewView.setVisibility(VISIBLE);
        state = TYPE_PREVIEW;
        showModeTip();
        // Binds the preview again, since it was hidden while the result showed.
        startPreviewCallback();
    }

    @Override
    public void setTip(String msg) {
        tipView.setText(msg);
        tipView.setVisibility(VISIBLE);
    }

    /**
     * Shows the live preview again, bound to the owner's lifecycle.
     */
    @Override
    public void startPreviewCallback() {
        previewView.setVisibility(VISIBLE);
        if (lifecycleOwner != null) {
            // Without an owner, the preview is only made visible and nothing is bound.
            previewView.bindToLifecycle(lifecycleOwner);
        }
    }

    /**
     * Shows the focus frame at the touched point for a moment; false when there is no preview to
     * focus or the point is outside it.
     */
    @Override
    public boolean handleFocus(float x, final float y) {
        // The point has to lie within this view's bounds, edges included.
        if (state != TYPE_PREVIEW || x < 0 || y < 0 || x > getWidth() || y > getHeight()) {
            return false;
        }
        // Centres the frame on the touch by its layout width: if that width is 192 px, a touch at
        // (500, 800) puts its corner at (404, 704).
        int size = focusView.getLayoutParams().width;
        focusView.setX(x - size / 2f);
        focusView.setY(y - size / 2f);
        focusView.setScaleX(1.3f);
        focusView.setScaleY(1.3f);
        focusView.setVisibility(VISIBLE);
        // Shrinks from 1.3x to normal size in 300 ms, then hides the frame 500 ms later.
        focusView.animate().scaleX(1f).scaleY(1f).setDuration(300)
                .withEndAction(() -> handler.postDelayed(() -> focusView.setVisibility(GONE), 500)).start();
        return true;
    }

    /**
     * Hands the photo or video of the given type to the listener.
     */
    @Override
    public void confirmState(int type) {
        // Neither resets the view nor deletes the file; the listener gets the file and the screen
        // stays as it is. A null file or any other type does nothing.
        if (type == TYPE_VIDEO && videoFile != null) {
            stopVideo();
            if (flowCameraListener != null) {
                flowCameraListener.recordSuccess(videoFile);
            }
        } else if (type == TYPE_PICTURE && photoFile != null) {
            if (flowCameraListener != null) {
                flowCameraListener.captureSuccess(photoFile);
            }
        }
    }

    /**
     * Plays the recorded video in a loop, its first frame shown until it is ready.
     */
    @Override
    public void playVideo(Bitmap firstFrame, String url) {
        // Switching state first makes the lifecycle observer restart this video on resume.
        state = TYPE_VIDEO;
        showResultBars();
        previewView.setVisibility(GONE);
        if (firstFrame != null) {
            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            photoView.setImageBitmap(firstFrame);
            photoView.setVisibility(VISIBLE);
        }
        videoView.setVisibility(VISIBLE);
        videoView.setOnPreparedListener(mp -> {
            // Looping keeps the result playing until retake, confirm or pause stops it.
            mp.setLooping(true);
            videoPlayPrepareListener.onPrepared();
        });
        videoView.setVideoPath(url);
        videoView.start();
    }

    @Override
    public void stopVideo() {
        // stopPlayback releases the player, so playVideo has to set a path again before the next
        // start.
        videoView.stopPlayback();
        videoView.setVisibility(GONE);
    }

    @Override
    public void showPicture(Bitmap bitmap, boolean isVertical) {
        state = TYPE_PICTURE;
        showResultBars();
        previewView.setVisibility(GONE);
        // A vertical photo is cropped to fill the screen; a wide one is fitted whole, with black
        // bands.
        photoView.setScaleType(isVertical ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        photoView.setImageBitmap(bitmap);
        photoView.setVisibility(VISIBLE);
    }
}
