/*
 * Holds two ApkVersion records, one for the app and one for w3.
 */
package com.prinodex.app.frame.update.model;

public class ApkInfo {
    private ApkVersion appVersion;

    private ApkVersion w3Version;

    /**
     * Both records start as fresh objects, so the getters return non-null values until a setter
     * stores null.
     */
    public ApkInfo() {
        this.appVersion = new ApkVersion();
        this.w3Version = new ApkVersion();
    }

    public ApkVersion getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(ApkVersion appVersion) {
        this.appVersion = appVersion;
    }

    public ApkVersion getW3Version() {
        return w3Version;
    }

    public void setW3Version(ApkVersion w3Version) {
        this.w3Version = w3Version;
    }
}
