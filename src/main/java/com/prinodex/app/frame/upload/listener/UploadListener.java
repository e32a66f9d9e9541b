/*
 * Callback contract for reporting how far a file upload has progressed.
 */
package com.prinodex.app.frame.upload.listener;

/**
 * 文件上传进度监听
 */
public interface UploadListener {

    void onProgress(long currentDataLength, long fileSize, float percentage, long timeSecond);

}
