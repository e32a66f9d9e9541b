/*
 * Downloads an audio file from a URL given in the intent, plays it once, and shows a countdown and
 * progress bar until it ends. onCreate fills the view and data fields, then starts the download on
 * a worker thread; the download callback plays the file at savePath on the UI thread. Once the
 * player is prepared, a Timer ticks every 10 ms and pushes positions back to the UI thread through
 * setShowTime. Completion, errors and the stop button all end in finish, and each error path shows
 * a toast first.
 */
package com.prinodex.app.frame.audio;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.BaseActivity;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.util.DownloadUtil;
import com.prinodex.app.frame.util.FileUtil;
import com.prinodex.app.frame.util.ToastUtil;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class PlayAudioActivity extends BaseActivity implements View.OnClickListener
{
    private JMAudioManager audioManager;
    private File file;
    private String url, savePath;
    private ImageView stop;
    private View loading; //下载载入页面
    private TextView show_time;
    private ProgressBar progress; //播放
    private Timer timer = new Timer();
    private boolean isTimerRunning;
    /**
     * Track length in milliseconds, set once the player is prepared and read by the timer thread.
     */
    private int totalTime;
    /**
     * Runs on the Timer's own thread every 10 ms. Example: totalTime 5000 and position 4950 leave
     * 50 ms, under 100, so the display jumps to zero rather than showing a last fraction.
     */
    private TimerTask mTimerTask = new TimerTask()
    {
        @Override
        public void run()
        {
            long currentTime = audioManager.getPlayCurrentPosition();
            if (totalTime - currentTime < 100)
            {
                setShowTime(0, 0);
            } else
            {
                setShowTime(currentTime, totalTime);
            }
        }
    };

    public static void startActivity(Activity activity, String url)
    {
        Intent intent = new Intent(activity, PlayAudioActivity.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.enter_from_bottom, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_audio);
        AppConfig.getInstance().reloadInfo();
        audioManager = JMAudioManager.create(mainApp, null);
        initView();
        // initData must run before the download thread starts, since it sets url and savePath that
        // downloadFile reads.
        initData();
        new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    // An IllegalArgumentException raised while starting the download ends the
                    // screen with the same no-file message as a failed download.
                    downloadFile();
                } catch (IllegalArgumentException e)
                {
                    showErrorMsgAndFinish(R.string.no_audio_file);
                }
            }
        }).start();
    }

    private void downloadFile()
    {
        if (TextUtils.isEmpty(url))
        {
            showErrorMsgAndFinish(R.string.no_audio_file);
            return;
        }
        // Callbacks may arrive off the UI thread; playAudio and showErrorMsgAndFinish both switch
        // to it themselves.
        DownloadUtil.getInstance().downloadAsync(url, savePath, new DownloadUtil.DownloadListener()
        {
            @Override
            public void onSuccess(String tag, String saveFilePath)
            {
                // Plays the file field, which points at savePath, the same path handed to the
                // download.
                playAudio(file);
            }

            @Override
            public void onFailure(String tag, String errorInfo)
            {
                showErrorMsgAndFinish(R.string.no_audio_file);

            }
        });
    }

    private void initView()
    {
        stop = findViewById(R.id.stop);
        loading = findViewById(R.id.loading);
        show_time = findViewById(R.id.show_time);
        progress = findViewById(R.id.progress);
        stop.setOnClickListener(this);
    }

    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(0, R.anim.out_from_top);
    }

    @Override
    protected void onDestroy()
    {
        // Both back press and destroy end the timer and the player, so leaving by either route
        // stops sound and ticking.
        cancelTimer();
        audioManager.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        cancelTimer();
        audioManager.destroy();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.stop:
                // Only the player is released here; the timer is cancelled by onDestroy once
                // finish takes effect.
                setShowTime(0, 0);
                audioManager.stopPlay();
                finish();
        }
    }

    private void initData()
    {
        url = getIntent().getStringExtra("url");
        // One fixed temp.mp3 in the audio directory is reused by every playback; deleting any
        // leftover first means the exists check in playAudio reflects this download only.
        savePath = FileUtil.getAudioFileDir() + File.separator + "temp.mp3";
        file = new File(savePath);
        if (file.exists())
        {
            file.delete();
        }
    }

    /* 播放语音 */
    private void playAudio(final File file)
    {
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Checked again because success is reported by the download helper, not by the
                // file itself.
                if (file == null || !file.exists())
                {
                    showErrorMsgAndFinish(R.string.no_audio_file);
                    return;
                }
                // Swaps the loading view for the stop button before playback starts.
                stop.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
                try
                {
                    // A missing file throws from startPlay and lands in the catch below; an
                    // IOException from the player shows its own toast inside JMAudioManager, and
                    // the screen stays open.
                    audioManager.startPlay(file, JMAudioManager.DEFAULT_MODE, new MediaPlayer.OnPreparedListener()
                    {
                        @Override
                        public void onPrepared(MediaPlayer mp)
                        {
                            totalTime = mp.getDuration();
                            Log.e("onCompletion", String.valueOf(totalTime));
                            // The bar's maximum is the track length in milliseconds, so positions
                            // map straight to progress values.
                            progress.setMax(totalTime);
                            // The timer starts only here. Its thread runs from the start, so
                            // cancelTimer ends it whether or not a schedule exists.
                            timer.schedule(mTimerTask, 0, 10);
                            isTimerRunning = true;
                        }
                    }, new MediaPlayer.OnCompletionListener()
                    {
                        @Override
                        public void onCompletion(MediaPlayer mp)
                        {
                            Log.e("onCompletion", "playComplete");
                            cancelTimer();
                            setShowTime(0, 0);
                            // Stops further ticks before zeroing the display and closing the
                            // screen.
                            finish();
                        }
                    }, new MediaPlayer.OnErrorListener()
                    {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra)
                        {
                            // Returning false lets MediaPlayer also call the completion listener,
                            // as its error contract specifies.
                            showErrorMsgAndFinish(R.string.play_audio_error);
                            return false;
                        }
                    });
                } catch (Exception e)
                {
                    showErrorMsgAndFinish(R.string.no_audio_file);
                }

            }
        });
    }

    private void setShowTime(final long currentTime, final long total)
    {
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Zero for both, or a position already at the end, shows a full bar and 00.0''.
                if ((currentTime == 0 && total == 0) || audioManager.getPlayCurrentPosition() == total)
                {
                    progress.setMax(1);
                    progress.setProgress(1);
                    show_time.setText("00.0''");
                } else
                {
                    // Progress only moves forward, so a position that reads back lower, such as 0
                    // once playback stops, does not pull the bar back.
                    if (progress.getProgress() < currentTime)
                        progress.setProgress((int) currentTime);
                    // Remaining time as seconds and tenths. Example: total 12345 and position 2000
                    // leave 10345 ms, giving 10 seconds and 103 - 100 = 3 tenths, shown as 10.3'';
                    // 4560 ms shows 04.5'' with the leading zero.
                    int seconds = (int) (total - currentTime) / 1000;
                    String result = seconds < 10 ? "0" : "";
                    result += seconds + ".";
                    seconds = (int) ((total - currentTime) / 100 - seconds * 10);
                    result += seconds;
                    show_time.setText(result + "''");
                }
            }
        });
    }

    private void showErrorMsgAndFinish(final int errorMsg)
    {
        // Posts to the UI thread so the download thread, the timer and the player callbacks can
        // all call it.
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ToastUtil.toastLong(errorMsg);
                PlayAudioActivity.this.finish();
            }
        });
    }

    private void cancelTimer()
    {
        // Timer.cancel may be called more than once, so the back-press and onDestroy paths can
        // both reach it. It also ends the thread of a timer never scheduled.
        if (timer != null)
            timer.cancel();
    }
}
