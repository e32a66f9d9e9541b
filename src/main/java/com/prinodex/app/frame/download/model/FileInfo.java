package com.prinodex.app.frame.download.model;

import org.litepal.crud.LitePalSupport;

/**
 * The record of a downloaded attachment.
 */
public class FileInfo extends LitePalSupport {
    private String fileName;
    private String fileType;
    private String path;
    private String url;
    /**
     * The server's Content-Length header, compared to tell a changed file.
     */
    private String contentLength;
    /**
     * 1: a watermarked file, kept privately and downloaded again on each open.
     */
    private int status;
    private int downloadId;
    /**
     * When the download completed, in millis; 0 while it is not downloaded.
     */
    private long downloadTime;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getContentLength() {
        return contentLength;
    }

    public void setContentLength(String contentLength) {
        this.contentLength = contentLength;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDownloadId(int downloadId) {
        this.downloadId = downloadId;
    }

    public long getDownloadTime() {
        return downloadTime;
    }

    public void setDownloadTime(long downloadTime) {
        this.downloadTime = downloadTime;
    }
}
