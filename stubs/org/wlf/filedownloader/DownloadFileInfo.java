// Stand-in for org.wlf FileDownloader's DownloadFileInfo (org.wlf.filedownloader): one download's
// record. FileDownloader keeps one live instance per URL and updates it as the download runs.
package org.wlf.filedownloader;

import java.io.File;

public class DownloadFileInfo {
    static final int STATUS_UNKNOWN = 0;
    static final int STATUS_WAITING = 1;
    static final int STATUS_PREPARING = 2;
    static final int STATUS_PREPARED = 3;
    static final int STATUS_DOWNLOADING = 4;
    static final int STATUS_COMPLETED = 5;
    static final int STATUS_PAUSED = 6;
    static final int STATUS_ERROR = 7;
    /** Completed earlier, but the file is no longer there. */
    static final int STATUS_FILE_NOT_EXIST = 8;
    static final int STATUS_RETRYING = 9;

    final String url;
    final String fileName;
    final String fileDir;
    final long createTime;
    volatile long fileSize;
    volatile long downloadedSize;
    volatile int status = STATUS_UNKNOWN;

    DownloadFileInfo(String url, String fileName, String fileDir, long createTime) {
        this.url = url;
        this.fileName = fileName;
        this.fileDir = fileDir;
        this.createTime = createTime;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return new File(fileDir, fileName).getAbsolutePath();
    }

    public long getFileSizeLong() {
        return fileSize;
    }

    public long getDownloadedSizeLong() {
        return downloadedSize;
    }

    public int getStatus() {
        return status;
    }
}
