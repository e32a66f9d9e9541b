package com.prinodex.app.frame;

import org.litepal.crud.LitePalSupport;

/**
 * One key/value row of the app's settings (table AppConfigInfo), read and written by AppConfig.
 */
public class AppConfigInfo extends LitePalSupport {
    private String key;
    private String value;

    public AppConfigInfo() {
    }

    public AppConfigInfo(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
