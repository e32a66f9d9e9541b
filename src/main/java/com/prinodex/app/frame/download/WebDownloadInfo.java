/*
 * Holds details of one file downloaded from a web page: its type, URL, local path and progress,
 * plus flags for whether it is showing and whether to go to the file-opening screen. It only
 * stores values, with no checks or logic.
 */
package com.prinodex.app.frame.download;

/**
 * 网页下载的文件信息
 */
public class WebDownloadInfo {
    private String fileType;
    private String url;
    private String filePath;
    private boolean isShowing;
    private boolean isSkip;//是否跳转到打开文件界面
    /**
     * Stored as given, with no range check.
     */
    private int mProgress;

    public boolean isShowing() {
        return isShowing;
    }

    public void setShowing(boolean showing) {
        isShowing = showing;
    }

    public boolean isSkip() {
        return isSkip;
    }

    public void setSkip(boolean skip) {
        isSkip = skip;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getmProgress() {
        return mProgress;
    }

    public void setmProgress(int mProgress) {
        this.mProgress = mProgress;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
