/*
 * UploadModel with one extra flag for adding a QR code.
 */
package com.prinodex.app.frame.web.upload.model;

/**
 * 签字的model
 *
 */

public class UploadWriteNameModel extends UploadModel{


    /**
     * boolean addQrcode;//是否添加二维码
     */
    private boolean isAddQrcode;

    /**
     * The field is named isAddQrcode, but these accessors expose the bean property addQrcode.
     */
    public boolean isAddQrcode() {
        return isAddQrcode;
    }

    public void setAddQrcode(boolean addQrcode) {
        isAddQrcode = addQrcode;
    }
}
