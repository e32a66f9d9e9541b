/*
 * Carries the parameters of a camera, album, map, signature or recording request passed from the
 * JavaScript side, and also receives the upload outcome. uploadFileImmediately fills attachId and
 * url after a successful upload, and both getters return an empty string rather than null until
 * then.
 */
package com.prinodex.app.frame.upload.model;

import java.io.Serializable;

/**
 * android调用js的camera传递的参数
 */
public class CameraContext implements Serializable {
    /**
     * Possible sourceType values; nothing here checks that a set value is one of them.
     */
    public static final int SOURCE_TYPE_PHOTO = 0; // 启动相册
    public static final int SOURCE_TYPE_CAMERA = 1;// 启动相机
    public static final int SOURCE_TYPE_MAP = 2; // 启动地图导航
    public static final int SOURCE_TYPE_WRITE_NAME = 3; // 启动签名功能
    public static final int SOURCE_TYPE_AUDIO = 4; // 启动录音功能

    private boolean addQRCode;
    private boolean addSignName;

    private String callbackId;
    private String mediaId;
    private String filePathName;
    private String type;

    private String msg;
    private String attachId;
    private String url;

    private String uploadUrl;

    /**
     * Defaults to the camera when the caller never sets a source type.
     */
    private int sourceType = SOURCE_TYPE_CAMERA;

    public String getCallbackId() {
        return callbackId;
    }

    public void setCallbackId(String callbackId) {
        this.callbackId = callbackId;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getFilePathName() {
        return filePathName;
    }

    public void setFilePathName(String filePathName) {
        this.filePathName = filePathName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public String getAttachId() {
        // Null becomes an empty string, so callers can concatenate or compare without a null
        // check.
        return attachId == null ? "" : this.attachId;
    }

    public void setAttachId(String attachId) {
        this.attachId = attachId;
    }

    public String getUrl() {
        // Stays empty until a successful upload stores the absolute file URL here.
        return url == null ? "" : this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isAddQRCode() {
        return addQRCode;
    }

    public void setAddQRCode(boolean addQRCode) {
        this.addQRCode = addQRCode;
    }

    public boolean isAddSignName() {
        return addSignName;
    }

    public void setAddSignName(boolean addSignName) {
        this.addSignName = addSignName;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }
}
