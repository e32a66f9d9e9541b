// Stand-in for org.wlf FileDownloader's OnRetryableFileDownloadStatusListener
// (org.wlf.filedownloader.listener): also told when a failed download is tried again.
package org.wlf.filedownloader.listener;

import org.wlf.filedownloader.DownloadFileInfo;

public interface OnRetryableFileDownloadStatusListener extends OnFileDownloadStatusListener {
    /** retryTimes counts the tries again so far, from 1. */
    void onFileDownloadStatusRetrying(DownloadFileInfo downloadFileInfo, int retryTimes);
}
