/*
 * Describes one media file waiting for upload: its media id, type, path, target URL and File
 * handle. It also tracks an upload status that the setters move between holding, uploading and
 * done, starting as holding.
 */
package com.prinodex.app.frame.upload.model;

import java.io.File;

/**
 * 媒体文件上传对象
 */
public class UploadMediaFile {
    public static final int STATUS_HOLDING = 0;
    public static final int STATUS_UPLOADING = 1;
    public static final int STATUS_DONE = 2;

    /**
     * Only the set methods below change it, and nothing here enforces an order between them.
     */
    protected int status = STATUS_HOLDING;

    private String filePathname;
    private String mediaId;
    private String type;
    private File file;

    private String uploadUrl;

    /**
     * Leaves file null, so callers of getFile need setFile first.
     */
    public UploadMediaFile() {

    }

    public UploadMediaFile(String mediaId, String mediaType, String filePathname, String uploadUrl) {
        this.mediaId = mediaId;
        this.filePathname = filePathname;
        this.type = mediaType;
        this.uploadUrl = uploadUrl;

        // The File is fixed here from the path; a later setFilePathname does not update it.
        this.file = new File(this.filePathname);
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getFilePathname() {
        return filePathname;
    }

    public void setFilePathname(String filePathname) {
        // Changes only the stored path string; getFile still returns the File built earlier.
        this.filePathname = filePathname;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isHolding() {
        return status == STATUS_HOLDING;
    }

    public boolean isUploading() {
        return status == STATUS_UPLOADING;
    }

    public void setUploading() {
        this.status = STATUS_UPLOADING;
    }

    public void setDone() {
        this.status = STATUS_DONE;
    }

    public void setHolding() {
        this.status = STATUS_HOLDING;
    }
}
