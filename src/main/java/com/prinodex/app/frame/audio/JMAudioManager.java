/*
 * Wraps MediaRecorder and MediaPlayer to record AAC audio to a file, play a file back, and switch
 * between speaker and call routing. startRecord and stopRecord form a pair: start stores the start
 * time, stop turns it into a duration, deletes clips under a second and notes when it ended so a
 * new start within a second is refused. While recording, updateMicStatus polls the recorder every
 * 200 ms and sets the bound image to one of five level icons. Recorder and player are held in
 * fields, and destroy stops or releases whichever is still open.
 */
package com.prinodex.app.frame.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.util.ToastUtil;

import java.io.File;
import java.io.IOException;

public class JMAudioManager
{
    private MainApplication mainApp;
    private ImageView view;
    private Toast toast;
    /**
     * Mode values for the five-argument startPlay: CALL_MODE switches output to call routing, and
     * any other value leaves routing unchanged.
     */
    public static final int CALL_MODE = 1;
    public static final int DEFAULT_MODE = 2;
    private MediaPlayer mPlayer = null;
    private MediaRecorder mRecorder = null;
    private File file;
    private AudioManager audioManager;
    /**
     * lastRecordTime is when the last stop happened; time holds the start timestamp during a
     * recording and the duration after stopRecord.
     */
    private long lastRecordTime, time;
    private boolean isRecording, hasRecorded;
    /**
     * BASE divides the raw amplitude before the decibel step; SPACE is the polling delay in
     * milliseconds.
     */
    private int BASE = 600;
    private int SPACE = 200;// 间隔取样时间
    private final Handler mHandler = new Handler();
    /**
     * Posted through mHandler, so level updates run on the looper thread that created this
     * manager.
     */
    private Runnable mUpdateMicStatusTimer = new Runnable()
    {
        public void run()
        {
            updateMicStatus();
        }
    };


    private JMAudioManager(MainApplication mainApp, ImageView view)
    {
        this.mainApp = mainApp;
        this.view = view;
        audioManager = (AudioManager) mainApp.getSystemService(Context.AUDIO_SERVICE);
    }

    public static JMAudioManager create(MainApplication mainApp, ImageView view)
    {

        return new JMAudioManager(mainApp, view);
    }

    /**
     * 开始录音
     */
    public void startRecord(String filePath)
    {
        // Any recording still open is stopped first, and the target file is deleted before the
        // interval check, so a refused start also leaves no file behind.
        clearRecord();
        file = new File(filePath);
        clearFile();
        // Example: stopped at 10,000 ms and pressed again at 10,600 ms gives 600, under 1000, so
        // the start is refused with a toast.
        if ((System.currentTimeMillis() - lastRecordTime) < 1000)
        {
            showToast(R.string.interval_time_too_short);
            return;
        }

        // MediaRecorder requires source, then output format, then encoder, then output file,
        // before prepare and start; another order throws IllegalStateException.
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setOutputFile(filePath);
        try
        {
            mRecorder.prepare();
            mRecorder.start();
        } catch (Exception e)
        {
            e.printStackTrace();
            mRecorder.release();
            mRecorder = null;
            showToast(R.string.record_error);
            return;
        }

        toastHide();
        time = System.currentTimeMillis();
        // Called once directly here; from then on it reposts itself every SPACE milliseconds until
        // mRecorder becomes null.
        updateMicStatus();
        hasRecorded = false;
        isRecording = true;
        // A runtime recorder error closes the recording through clearRecord, which also ends the
        // level polling at its next tick.
        mRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener()
        {
            @Override
            public void onError(MediaRecorder mediaRecorder, int what, int extra)
            {
                clearRecord();
                showToast(R.string.record_error);

            }
        });
    }

    /* 停止录音 */
    public long stopRecord()
    {

        // Example: started at 5,000 and stopped at 7,400 gives 2,400 ms, which is returned;
        // stopped at 5,800 gives 800, so the file is deleted and 0 is returned.
        lastRecordTime = System.currentTimeMillis();
        time = System.currentTimeMillis() - time;
        if (time < 1000)
        {// 时间太短
            hasRecorded = false;
            showToast(R.string.time_too_short);
            clearFile();
            time = 0;
        }
        Log.e("AAA", "录了一次");
        clearRecord();
        return time;
    }

    /* 取消录音 */
    private void clearFile()
    {
        if (file != null && file.exists())
        {
            file.delete();
        }
    }

    private void clearRecord()
    {
        // The guard makes repeat calls no-ops. stop() can throw when almost nothing was recorded;
        // the exception is only logged, and the recorder is still released and nulled.
        if (isRecording && mRecorder != null)
        {
            isRecording = false;
            try
            {
                mRecorder.stop();
                mRecorder.release();
            } catch (Exception e)
            {
                e.printStackTrace();
                mRecorder.release();
            }
            mRecorder = null;
        }
    }

    /* 播放 */
    public void startPlay(File file)
    {
        // Any failure, including a missing file, ends as a toast here rather than reaching the
        // caller.
        try
        {
            startPlay(file, JMAudioManager.DEFAULT_MODE, null, null, null);
        } catch (Exception e)
        {
            showToast(R.string.pay_error);
        }

    }

    public void startPlay(File file, int audioMode, MediaPlayer.OnPreparedListener preparedListener, MediaPlayer.OnCompletionListener completionListener, MediaPlayer.OnErrorListener errorListener) throws Exception
    {
        // This exception reaches the caller; inside, only an IOException from the player is turned
        // into a toast.
        if (!file.exists())
        {
            throw new Exception("no audio file");
        }
        mPlayer = new MediaPlayer();
        try
        {
            mPlayer.setDataSource(file.getPath());
            // prepare is synchronous, so the prepared listener has to be set before it to be
            // called.
            if (preparedListener != null)
                mPlayer.setOnPreparedListener(preparedListener);
            mPlayer.prepare();
            mPlayer.start();
            if (completionListener != null)
                mPlayer.setOnCompletionListener(completionListener);
            if (audioMode == JMAudioManager.CALL_MODE)
            {
                changeToCallMode();
            }
            if (errorListener != null)
            {
                mPlayer.setOnErrorListener(errorListener);
            }
        } catch (IOException e)
        {
            showToast(R.string.play_audio_error);
        }
    }

    public long getPlayCurrentPosition()
    {
        try
        {
            // Gives 0 when nothing is playing, including after playback ends or the player is
            // released; a player-state exception is logged and also gives 0.
            if (mPlayer != null && mPlayer.isPlaying())
                return mPlayer.getCurrentPosition();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    public void stopPlay()
    {
        if (mPlayer != null)
        {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Opens the path in a separate player only to read its length in whole seconds, rounded up.
     */
    public int getAudioTimeSecond(String path)
    {
        final MediaPlayer mContentPlayer = new MediaPlayer();
        boolean prepared = false;
        try
        {
            mContentPlayer.setDataSource(path);
            mContentPlayer.prepare();
            prepared = true;
        } catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        } catch (SecurityException e)
        {
            e.printStackTrace();
        } catch (IllegalStateException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        mContentPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                int duration = (mp.getDuration() / 1000);
            }
        });
        // A path that cannot be opened or prepared has no duration: 0, and the player is freed.
        if (!prepared)
        {
            mContentPlayer.release();
            return 0;
        }
        // Example: a 2,300 ms clip gives 2.3, which rounds up to 3; exactly 2,000 ms stays 2.
        int time = (int) Math.ceil(mContentPlayer.getDuration() / 1000d);
        mContentPlayer.stop();
        mContentPlayer.release();
        return time;
    }

    public void changeToSpeaker()
    {
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);
    }

    @SuppressWarnings("deprecation")
    public void changeToCallMode()
    {
        audioManager.setSpeakerphoneOn(false);
        // MODE_IN_COMMUNICATION exists only from API level 11; older devices fall back to
        // MODE_IN_CALL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else
        {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }
    }

    public int getPlayMode()
    {
        return audioManager.getMode();
    }

    private void showToast(int resId)
    {
        ToastUtil.toastLong(resId);
    }

    private void toastHide()
    {
        if (toast != null)
            toast.cancel();
    }

    private void updateMicStatus()
    {
        if (mRecorder != null && view != null)
        {
            // getMaxAmplitude gives the peak since the previous call, so each tick measures the
            // last interval. Example: peak 6000 gives ratio 10, 20 dB, bucket 5 and level_4; any
            // peak under 1200 gives ratio 0 or 1, 0 dB and level_1; peak 36000 gives 35 dB, bucket
            // 8 and level_5.
            int ratio = mRecorder.getMaxAmplitude() / BASE;
            int db = 0;// 分贝
            if (ratio > 1)
            {
                db = (int) (20 * Math.log10(ratio));
            }
            switch (db / 4)
            {
                case 0:
                    view.setImageResource(R.mipmap.level_1);
                    break;
                case 1:
                case 2:
                    view.setImageResource(R.mipmap.level_2);
                    break;
                case 3:
                case 4:
                    view.setImageResource(R.mipmap.level_3);
                    break;
                case 5:
                case 6:
                    view.setImageResource(R.mipmap.level_4);
                    break;
                default:
                    view.setImageResource(R.mipmap.level_5);
                    break;
            }
            // Reposts only while both a recorder and an image exist, so a null image or a released
            // recorder ends the loop.
            mHandler.postDelayed(mUpdateMicStatusTimer, SPACE);
        }
    }

    public void destroy()
    {
        // Each step checks its own state first, so calling destroy more than once has no further
        // effect.
        clearRecord();
        stopPlay();
    }
}
