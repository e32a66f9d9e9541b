// Stand-in for org.wlf FileDownloader's OnDeleteDownloadFileListener (org.wlf.filedownloader.listener):
// the outcome of FileDownloader.delete, delivered on the main thread.
package org.wlf.filedownloader.listener;

import org.wlf.filedownloader.DownloadFileInfo;

public interface OnDeleteDownloadFileListener {
    void onDeleteDownloadFilePrepared(DownloadFileInfo downloadFileNeedDelete);

    void onDeleteDownloadFileSuccess(DownloadFileInfo downloadFileDeleted);

    void onDeleteDownloadFileFailed(DownloadFileInfo downloadFileInfo, DeleteDownloadFileFailReason failReason);

    /** Why a delete failed: no record for the URL, or the file could not be removed. */
    class DeleteDownloadFileFailReason extends Exception {
        public DeleteDownloadFileFailReason(String detailMessage) {
            super(detailMessage);
        }
    }
}
