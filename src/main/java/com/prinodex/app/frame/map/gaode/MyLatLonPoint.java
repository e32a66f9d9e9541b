package com.prinodex.app.frame.map.gaode;

import com.prinodex.app.frame.util.GsonUtils;

/**
 * A located point as the page receives it: {"latitude":..,"longitude":..}.
 */
public class MyLatLonPoint {
    private double latitude;
    private double longitude;

    public MyLatLonPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * The point's JSON, handed to the page as it is.
     */
    @Override
    public String toString() {
        return GsonUtils.objToJson(this);
    }
}
