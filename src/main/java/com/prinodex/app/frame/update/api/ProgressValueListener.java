/*
 * Notified once the download progress display completes, with the update details and the
 * downloaded file info.
 */
package com.prinodex.app.frame.update.api;

import com.prinodex.app.frame.update.model.UpdateInfo;

import org.wlf.filedownloader.DownloadFileInfo;

public interface ProgressValueListener {
    /**
     * 完成
     */
    public void finish(UpdateInfo updateInfo, DownloadFileInfo downloadFileInfo);
}
