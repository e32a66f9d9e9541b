// Stand-in for org.wlf FileDownloader's FileDownloadConfiguration (org.wlf.filedownloader): the
// download folder, parallel task count, retry count and connect timeout of the download manager.
package org.wlf.filedownloader;

import android.content.Context;

public class FileDownloadConfiguration {
    final Context context;
    final String fileDownloadDir;
    final int downloadTaskSize;
    final int retryDownloadTimes;
    final int connectTimeout;

    private FileDownloadConfiguration(Builder builder) {
        context = builder.context;
        fileDownloadDir = builder.fileDownloadDir;
        downloadTaskSize = builder.downloadTaskSize;
        retryDownloadTimes = builder.retryDownloadTimes;
        connectTimeout = builder.connectTimeout;
    }

    public static class Builder {
        private final Context context;
        private String fileDownloadDir;
        private int downloadTaskSize;
        private int retryDownloadTimes;
        private int connectTimeout;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder configFileDownloadDir(String fileDownloadDir) {
            this.fileDownloadDir = fileDownloadDir;
            return this;
        }

        /** How many files download at the same time. */
        public Builder configDownloadTaskSize(int downloadTaskSize) {
            this.downloadTaskSize = downloadTaskSize;
            return this;
        }

        /** How many times a failed download is tried again before it is reported failed. */
        public Builder configRetryDownloadTimes(int retryDownloadTimes) {
            this.retryDownloadTimes = retryDownloadTimes;
            return this;
        }

        public Builder configDebugMode(boolean debugMode) {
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
