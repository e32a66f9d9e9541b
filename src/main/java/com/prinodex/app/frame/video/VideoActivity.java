/*
 * Plays the local path or remote URL passed in by start() in a VideoView centred on a black
 * screen, with a spinner until the video is ready. A playback error or a missing address shows a
 * toast and closes the screen. The play position is kept across onPause and onResume.
 */
package com.prinodex.app.frame.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.prinodex.app.frame.BaseActivity;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.util.ToastUtil;

/**
 * Plays a video, a local file or a remote URL, with the system's playback controls.
 */
public class VideoActivity extends BaseActivity {
    private static final String EXTRA_URL = "url";

    private VideoView videoView;
    /**
     * The play position in milliseconds, saved in onPause and used in onResume to seek back.
     */
    private int position;

    public static void start(Activity activity, String urlOrPath) {
        Intent intent = new Intent(activity, VideoActivity.class);
        intent.putExtra(EXTRA_URL, urlOrPath);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        videoView = new VideoView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        ProgressBar loading = new ProgressBar(this);
        root.addView(loading, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        // Once prepared, the spinner goes away and the controls are shown without a tap.
        videoView.setOnPreparedListener(mp -> {
            loading.setVisibility(ProgressBar.GONE);
            controller.show();
        });
        // Returning true marks the error as handled, so VideoView shows no dialog of its own.
        videoView.setOnErrorListener((mp, what, extra) -> {
            loading.setVisibility(ProgressBar.GONE);
            ToastUtil.toastLong("视频播放出错");
            finish();
            return true;
        });
        String url = getIntent().getStringExtra(EXTRA_URL);
        // The listeners above are already set, but with no address nothing is played and the
        // screen closes.
        if (url == null || url.isEmpty()) {
            ToastUtil.toastLong(R.string.invalid_param);
            finish();
            return;
        }
        videoView.setVideoPath(url);
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        position = videoView.getCurrentPosition();
        videoView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A position of 0 is skipped, so the first resume after onCreate leaves the start call
        // there to begin playback.
        if (position > 0) {
            videoView.seekTo(position);
            videoView.start();
        }
    }

    @Override
    protected void onDestroy() {
        // Stopping before super.onDestroy releases the player while the view still exists.
        videoView.stopPlayback();
        super.onDestroy();
    }
}
