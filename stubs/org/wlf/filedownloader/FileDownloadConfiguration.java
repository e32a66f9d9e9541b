// Stand-in for org.wlf FileDownloader's FileDownloadConfiguration (org.wlf.filedownloader): the
// download folder, parallel task count, retry count and connect timeout of the download manager.
package org.wlf.filedownloader;

import android.content.Context;

import java.io.File;

public class FileDownloadConfiguration {
    final Context context;
    final String fileDownloadDir;
    final int downloadTaskSize;
    final int retryDownloadTimes;
    final boolean debugMode;
    final int connectTimeout;

    private FileDownloadConfiguration(Builder builder) {
        context = builder.context;
        fileDownloadDir = builder.fileDownloadDir;
        downloadTaskSize = builder.downloadTaskSize;
        retryDownloadTimes = builder.retryDownloadTimes;
        debugMode = builder.debugMode;
        connectTimeout = builder.connectTimeout;
    }

    public static class Builder {
        private final Context context;
        private String fileDownloadDir;
        private int downloadTaskSize = 2;
        private int retryDownloadTimes;
        private boolean debugMode;
        private int connectTimeout = 15000;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
            fileDownloadDir = new File(context.getFilesDir(), "file_downloader").getAbsolutePath();
        }

        public Builder configFileDownloadDir(String fileDownloadDir) {
            this.fileDownloadDir = fileDownloadDir;
            return this;
        }

        /** How many files download at the same time (at least 1). */
        public Builder configDownloadTaskSize(int downloadTaskSize) {
            this.downloadTaskSize = Math.max(1, downloadTaskSize);
            return this;
        }

        /** How many times a failed download is tried again before it is reported failed. */
        public Builder configRetryDownloadTimes(int retryDownloadTimes) {
            this.retryDownloadTimes = Math.max(0, retryDownloadTimes);
            return this;
        }

        /** Debug mode logs each status change. */
        public Builder configDebugMode(boolean debugMode) {
            this.debugMode = debugMode;
            return this;
        }

        /** Connect (and read) timeout in milliseconds. */
        public Builder configConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public FileDownloadConfiguration build() {
            return new FileDownloadConfiguration(this);
        }
    }
}
