package com.prinodex.app.frame.upload.model;

/**
 * One row of the upload list: the queued file, its position in the list and how far its upload
 * has come.
 */
public class UploadTask {
    private boolean completed;
    private boolean error;
    /**
     * Set once the row's slide-out has been started, so it runs only once.
     */
    private boolean anima;
    private int position;
    private UploadMediaFile mediaFile;
    /**
     * Whole percent, 0 to 100.
     */
    private int progress;
    private long currentSize;
    private long totalSize;
    private int networkSpeed;

    public UploadTask(boolean completed, int position, UploadMediaFile mediaFile) {
        this.completed = completed;
        this.position = position;
        this.mediaFile = mediaFile;
    }

    public UploadMediaFile getMediaFile() {
        return mediaFile;
    }

    public int getPosition() {
        return position;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public boolean isAnima() {
        return anima;
    }

    public void setAnima(boolean anima) {
        this.anima = anima;
    }

    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setNetworkSpeed(int networkSpeed) {
        this.networkSpeed = networkSpeed;
    }
}
