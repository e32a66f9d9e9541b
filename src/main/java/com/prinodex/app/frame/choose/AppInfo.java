/*
 * Holds one launchable app's name, package, launcher class and icon as plain mutable fields with
 * no checks; nothing in this class fills them, so each getter returns null until its setter has
 * been called.
 */
package com.prinodex.app.frame.choose;

import android.graphics.drawable.Drawable;

/**
 * An installed app's launcher entry: label, icon and the activity that starts it.
 */
public class AppInfo {
    private String appName;
    private String packageName;
    private String className;
    /**
     * A Drawable, so an AppInfo that is kept alive keeps the loaded icon in memory too.
     */
    private Drawable image;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public Drawable getImage() {
        return image;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }
}
