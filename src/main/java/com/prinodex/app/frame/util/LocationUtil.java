package com.prinodex.app.frame.util;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.map.gaode.MyLatLonPoint;

/**
 * One-shot positioning with AMap.
 */
public class LocationUtil {

    public interface LocationListener {
        /**
         * The fix, with its address. It may be a failure (error code not 0), or null when the
         * location client could not start.
         */
        void onLocationChanged(AMapLocation location);
    }

    /**
     * Locates the device once and hands the result to listener, on the thread that called this
     * (the main thread for every caller). The location client is released afterwards.
     */
    public static void getAMapLocation(LocationListener listener) {
        AMapLocationClient client;
        try {
            client = new AMapLocationClient(MainApplication.getMainApp());
        } catch (Exception e) {
            e.printStackTrace();
            listener.onLocationChanged(null);
            return;
        }
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setOnceLocation(true);
        option.setNeedAddress(true);
        client.setLocationOption(option);
        client.setLocationListener(location -> {
            client.stopLocation();
            client.onDestroy();
            listener.onLocationChanged(location);
        });
        client.startLocation();
    }

    /**
     * The coordinates of a fix, or null for a failed or missing one.
     */
    public static MyLatLonPoint getLatLonPoint(AMapLocation location) {
        if (location == null || location.getErrorCode() != AMapLocation.LOCATION_SUCCESS) {
            return null;
        }
        return new MyLatLonPoint(location.getLatitude(), location.getLongitude());
    }
}
