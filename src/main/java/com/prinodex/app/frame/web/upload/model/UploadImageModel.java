/*
 * Adds nothing to UploadModel; its constructor only calls super().
 */
package com.prinodex.app.frame.web.upload.model;

public class UploadImageModel extends  UploadModel {


    public UploadImageModel(){
        super();
    }




}
