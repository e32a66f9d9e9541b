/*
 * Records a voice clip while the user holds down a touch area, lets the user replay it, then
 * uploads it and returns the result to the calling activity. The caller passes save path, callback
 * id, type and upload URL as intent extras through startActivity, and onCreate reads them and
 * builds a JMAudioManager bound to the volume image. A press starts recording into filePath and a
 * release stops it. The play and save buttons appear only when a file of at least a second
 * survives. Saving uploads on a worker thread, then sets the result and finishes on the UI thread.
 */
package com.prinodex.app.frame.audio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.BaseActivity;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.upload.manager.UploadMediaManager;
import com.prinodex.app.frame.upload.model.CameraContext;
import com.prinodex.app.frame.upload.model.UploadMediaFile;
import com.prinodex.app.frame.util.GsonUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AudioRecordActivity extends BaseActivity implements View.OnTouchListener, View.OnClickListener
{
    private JMAudioManager audioManager;
    private long recordTime;
    private ImageView volume, iv_audio;
    private Button back, play, save;
    private TextView show_msg;
    private LinearLayout ll_audio, ll_loading;
    private String filePath, callBackId, type, uploadUrl;
    private File file;
    private Toast toast;

    /**
     * Extras are read back under the same keys in initData, and requestCode comes back in the
     * caller's onActivityResult. The bottom-slide enter animation pairs with the top exit
     * animation applied in finish.
     */
    public static void startActivity(Activity activity, String savePath, String callbackId, String type, String uploadUrl, int requestCode)
    {
        Intent intent = new Intent(activity, AudioRecordActivity.class);
        intent.putExtra("filePath", savePath);
        intent.putExtra("callBackId", callbackId);
        intent.putExtra("type", type);
        intent.putExtra("uploadUrl", uploadUrl);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.enter_from_bottom, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppConfig.getInstance().reloadInfo();
        setContentView(R.layout.activity_audio);
        // initData runs first because it builds file from the filePath extra; new File throws
        // NullPointerException if that extra is absent.
        initData();
        initView();
        // Created after initView so the volume image is already found; the manager swaps that
        // image to show the microphone level while recording.
        audioManager = JMAudioManager.create(mainApp, volume);
    }

    private void initView()
    {
        back = findViewById(R.id.back);
        save = findViewById(R.id.save);
        play = findViewById(R.id.play);
        show_msg = findViewById(R.id.show_msg);
        iv_audio = findViewById(R.id.iv_audio);
        ll_audio = findViewById(R.id.ll_audio);
        ll_loading = findViewById(R.id.ll_loading);
        volume = findViewById(R.id.volume);
        back.setOnClickListener(this);
        save.setOnClickListener(this);
        play.setOnClickListener(this);
        ll_audio.setOnTouchListener(this);
    }

    private void initData()
    {
        Intent intent = getIntent();
        callBackId = intent.getStringExtra("callBackId");
        type = intent.getStringExtra("type");
        filePath = intent.getStringExtra("filePath");
        uploadUrl = intent.getStringExtra("uploadUrl");
        file = new File(filePath);
    }

    /**
     * Reuses one Toast so rapid messages replace each other instead of queueing.
     */
    private void showToast(String showText)
    {
        if (toast == null)
        {
            toast = Toast.makeText(this, showText, Toast.LENGTH_LONG);
        } else
        {
            toast.setText(showText);
        }
        toast.show();
    }

    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(0, R.anim.out_from_top);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Returning true on ACTION_DOWN is what lets ACTION_UP reach this listener. A cancelled
        // gesture (ACTION_CANCEL) stops the recording as a release does.
        if (v.getId() != R.id.ll_audio) return false;

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                startRecord();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopRecord();
                break;
        }
        return true;
    }

    private void stopRecord()
    {
        // The manager returns the held duration in milliseconds, or 0 after deleting the file when
        // the press lasted under a second.
        recordTime = audioManager.stopRecord();
        show_msg.setText(R.string.press_to_record);
        // A missing file covers both a too-short press and a start the manager refused, since its
        // startRecord deletes the old file before checking the one-second spacing; recordTime is
        // then forced to 0 and the buttons stay hidden.
        if (!file.exists())
        {
            recordTime = 0;
            return;
        }
        recordSuccess();
    }

    private void recordSuccess()
    {
        play.setVisibility(View.VISIBLE);
        save.setVisibility(View.VISIBLE);
    }

    private void startRecord()
    {
        audioManager.startRecord(filePath);
        show_msg.setText(R.string.loosen_to_stop);
        // Hidden so a clip being overwritten cannot be played or saved until stopRecord confirms
        // the new file.
        play.setVisibility(View.INVISIBLE);
        save.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.back:
                finish();
                break;
            case R.id.play:
                playRecording();
                break;
            case R.id.save:
                save();
                break;

        }
    }

    private void playRecording()
    {
        // Releasing any earlier player first means repeated taps restart playback rather than
        // stack players.
        audioManager.stopPlay();
        audioManager.startPlay(file);
    }

    private void save()
    {
        // Hiding the record area and the back and save buttons during upload prevents a second
        // upload or an exit before the result is set.
        ll_audio.setVisibility(View.INVISIBLE);
        ll_loading.setVisibility(View.VISIBLE);
        back.setVisibility(View.INVISIBLE);
        save.setVisibility(View.INVISIBLE);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // A fresh random id names this media item; after the upload the result map reads
                // the attach id and URL back from the same context object.
                String mediaId = UUID.randomUUID().toString();

                CameraContext cameraContext = new CameraContext();
                cameraContext.setCallbackId(callBackId);
                cameraContext.setMediaId(mediaId);
                cameraContext.setFilePathName(filePath);
                cameraContext.setType(type);
                cameraContext.setSourceType(CameraContext.SOURCE_TYPE_AUDIO);
                cameraContext.setUploadUrl(uploadUrl);
                UploadMediaFile uploadMedia = new UploadMediaFile(cameraContext.getMediaId(),
                        cameraContext.getType(), cameraContext.getFilePathName(),
                        cameraContext.getUploadUrl());
                // Returns only once the upload has finished, with a boolean outcome, which is why
                // it runs here off the UI thread.
                boolean isUploadSuccess = UploadMediaManager.getInstance(mainApp)
                        .uploadFileImmediately(uploadMedia, cameraContext);
                String jsonText = "";
                Map<String, String> resultMap = new HashMap<String, String>();
                // On failure the map stays unused and return_json is the empty string; on success
                // it holds result, ids, location and the clip length in milliseconds, for example
                // recordTime 2500 for a 2.5-second clip.
                if (isUploadSuccess)
                {
                    resultMap.put("result", "success");
                    resultMap.put("mediaid", cameraContext.getMediaId());
                    resultMap.put("attachid", cameraContext.getAttachId());
                    resultMap.put("location", cameraContext.getUrl());
                    resultMap.put("recordTime", String.valueOf(recordTime));
                    jsonText = GsonUtils.objToJson(resultMap);
                }
                Log.e("jsonText", jsonText);
                final String finalJsonText = jsonText;
                // setResult and finish must run on the UI thread, so the result is handed back
                // there; finalJsonText exists because the inner class can only capture a final
                // variable and jsonText is reassigned.
                AudioRecordActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Intent intent = new Intent();
                        intent.putExtra("callackId", callBackId);
                        intent.putExtra("return_json", finalJsonText);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onDestroy()
    {
        // Stops a recording still in progress and releases any player before the activity goes.
        audioManager.destroy();
        super.onDestroy();
    }
}
