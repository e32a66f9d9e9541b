package com.prinodex.app.frame.web.upload.model;

/**
 * 地图截图上传的model
 */
public class UploadMapModel extends UploadModel {

}
