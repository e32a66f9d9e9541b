/*
 * Read-only holder, filled from the page's data, with no setters. The coordinates stay as text, so
 * the caller converts them and must handle text that is not a number.
 */
package com.prinodex.app.frame.map.model;

/**
 * A marker as the page sends it, coordinates as text.
 */
public class InfoWindowInfoStr {
    private String latitude;
    private String longitude;
    private String title;
    private String content;
    private String urlString;

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getUrlString() {
        return urlString;
    }
}
