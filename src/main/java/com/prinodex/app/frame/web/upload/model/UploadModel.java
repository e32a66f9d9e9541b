package com.prinodex.app.frame.web.upload.model;

import android.app.Activity;
import android.app.Dialog;

/**
 * What an upload of a picture made on a native screen needs: the screen that answers the page,
 * the file, where it goes, and whether it is sent now or queued.
 */
public class UploadModel {
    private Activity activity;
    private String callBackId;
    private int sourceType;
    /**
     * true: upload at once; false: put the file in the upload queue.
     */
    private boolean uploadNow;
    private String type;
    private String filePath;
    private String mediaId;
    private String uploadUrl;
    /**
     * The loading dialog shown while uploading, dismissed when the result is returned.
     */
    private Dialog dialog;

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public void setCallBackId(String callBackId) {
        this.callBackId = callBackId;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public boolean isUploadNow() {
        return uploadNow;
    }

    public void setUploadNow(boolean uploadNow) {
        this.uploadNow = uploadNow;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }
}
