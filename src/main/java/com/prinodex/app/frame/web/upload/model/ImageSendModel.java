/*
 * A mutable carrier for the parameters of an image send: marker message and title, image message,
 * callback id, type, source type, request code, upload URL and two flags. Each value is only
 * stored and returned by its own accessor pair, with no validation, conversion or cross-checks
 * between fields. Unset fields keep Java defaults: null for the strings, 0 for the ints and false
 * for the booleans.
 */
package com.prinodex.app.frame.web.upload.model;

/**
 * 图片发送input
 *
 */
public class ImageSendModel {
    private String markerMessage;
    private String markerTitle;
    private String imageMsg;
    private String callbackId;
    private String type;
    /**
     * Plain int with no range check; an unset value reads as 0, the same as an explicit 0.
     */
    private int sourceType;
    private boolean addSignName;
    private boolean addQRCode;
    private int requestCode;
    private String uploadUrl;

    public String getMarkerMessage() {
        return markerMessage;
    }

    public void setMarkerMessage(String markerMessage) {
        this.markerMessage = markerMessage;
    }


    public String getMarkerTitle() {
        return markerTitle;
    }

    public void setMarkerTitle(String markerTitle) {
        this.markerTitle = markerTitle;
    }



    public String getImageMsg() {
        return imageMsg;
    }

    public void setImageMsg(String imageMsg) {
        this.imageMsg = imageMsg;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public void setCallbackId(String callbackId) {
        this.callbackId = callbackId;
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

    /**
     * The is prefix makes addSignName and addQRCode the bean property names of the two flags.
     */
    public boolean isAddSignName() {
        return addSignName;
    }

    public void setAddSignName(boolean addSignName) {
        this.addSignName = addSignName;
    }

    public boolean isAddQRCode() {
        return addQRCode;
    }

    public void setAddQRCode(boolean addQRCode) {
        this.addQRCode = addQRCode;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }
}
