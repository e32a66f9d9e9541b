/*
 * Keeps at most one live GPS request in static state. init stores the system LocationManager and
 * the callback, requestUpdates replaces any running listener with a new instance bound to the
 * given request and activity, and close removes it. init must run before requestUpdates, because
 * requestUpdates uses locationManager directly. Fixes arrive on the main looper and go to
 * whichever callback is current at that moment, together with the request that started them.
 */
package com.prinodex.app.frame.map.gaode;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.prinodex.app.frame.web.JSCommandRequest;

/**
 * Locates through the GPS alone (android.location), for when there is no network for AMap. Each
 * fix goes to the callback with the request it answers, until close().
 */
public class GpsLocationManager {
    private static final String TAG = "GpsLocationManager";
    /**
     * Minimum time between fixes asked of the provider. It is paired with a minimum distance of 0
     * metres, so fixes are not held back by how far the phone has moved.
     */
    private static final long MIN_TIME_MILLIS = 1000;

    private static LocationManager locationManager;
    private static LocationCallBack locationCallBack;
    private static GpsLocationManager instance;

    private final JSCommandRequest request;
    private final Activity activity;
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The static callback is read at each fix, so a later init redirects fixes from a
            // listener that is still registered.
            LocationCallBack callBack = locationCallBack;
            if (callBack != null) {
                callBack.onCurrentLocation(location, request, activity);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private GpsLocationManager(JSCommandRequest request, Activity activity) {
        this.request = request;
        this.activity = activity;
    }

    /**
     * Stops any earlier request and sets where the next fixes go.
     */
    public static void init(Context context, LocationCallBack callBack) {
        close();
        // The service is taken from the application context, so the stored field is not tied to
        // the calling screen.
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        locationCallBack = callBack;
    }

    /**
     * Starts asking the GPS for fixes that answer this request.
     */
    public static GpsLocationManager requestUpdates(JSCommandRequest request, Activity activity) {
        // The previous instance's updates stop before the new ones start, so only one listener is
        // ever registered.
        if (instance != null) {
            locationManager.removeUpdates(instance.listener);
        }
        instance = new GpsLocationManager(request, activity);
        try {
            // A SecurityException here means the location permission is missing, and an
            // IllegalArgumentException means the GPS provider does not exist. Either is only
            // logged, and the instance is still returned; it just gets no fixes.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MILLIS, 0,
                    instance.listener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "requestLocationUpdates", e);
        }
        return instance;
    }

    /**
     * Stops the GPS requests.
     */
    public static void close() {
        // close is valid before the first init, while locationManager is still null; it then only
        // clears instance.
        if (instance != null && locationManager != null) {
            locationManager.removeUpdates(instance.listener);
        }
        instance = null;
    }

    public interface LocationCallBack {
        void onCurrentLocation(Location location, JSCommandRequest request, Activity activity);
    }
}
