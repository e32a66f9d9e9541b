/*
 * Mutable holder for one marker with numeric coordinates. It has getters and setters only and no
 * validation, so any latitude or longitude value is kept as given, and the string fields may be
 * null.
 */
package com.prinodex.app.frame.map.model;

/**
 * A map marker's data: where it is, what its info window shows and the page its window opens.
 */
public class InfoWindowInfo {
    private double latitude;
    private double longitude;
    private String title;
    private String content;
    /**
     * Stored as given; nothing here checks that it is a well-formed URL.
     */
    private String urlString;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrlString() {
        return urlString;
    }

    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }
}
