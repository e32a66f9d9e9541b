/*
 * A mutable holder for one update: the download URL, the APK path and the warVersion string. All
 * three are set in the constructor and can be replaced through the setters.
 */
package com.prinodex.app.frame.update.model;

public class UpdateInfo {
    private String downloadurl;
    private String apkPath;
    private String warVersion;

    /**
     * No checks are made here, so any argument may be null or empty.
     */
    public UpdateInfo(String downloadurl, String apkPath, String warVersion) {
        this.downloadurl = downloadurl;
        this.apkPath = apkPath;
        this.warVersion = warVersion;
    }

    public String getDownloadurl() {
        return downloadurl;
    }

    public void setDownloadurl(String downloadurl) {
        this.downloadurl = downloadurl;
    }

    public String getApkPath() {
        return apkPath;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

    public String getWarVersion() {
        return warVersion;
    }

    public void setWarVersion(String warVersion) {
        this.warVersion = warVersion;
    }
}
