package com.prinodex.app.frame.map.model;

import com.amap.api.maps2d.model.LatLng;

/**
 * One point of a track: where, and when as the page gives it (datetime) and as parsed millis
 * (timeMillis).
 */
public class MapPath {
    private double latitude;
    private double longitude;
    private String datetime;
    private long timeMillis;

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

    public String getDatetime() {
        return datetime;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }
}
