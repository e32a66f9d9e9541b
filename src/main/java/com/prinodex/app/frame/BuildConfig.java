package com.prinodex.app.frame;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.prinodex.app.frame.saas";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 24;
    public static final String VERSION_NAME = "24";
}
