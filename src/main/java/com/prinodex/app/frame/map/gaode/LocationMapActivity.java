/*
 * A screen started for a result. startActivity passes the page's callback id. onCreate builds the
 * toolbar, a centred pin and the AMap view, and the map pulls its position through this class as
 * its LocationSource. activate asks LocationUtil for an AMap fix, and onLocationChanged forwards
 * it to the map's listener. deactivate, also called from onPause, clears that listener so that
 * late fixes are dropped. The OK button reads the camera target under the pin and hands its JSON
 * and the callback id to MapTool. Each activity lifecycle step is mirrored onto the MapView.
 */
package com.prinodex.app.frame.map.gaode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.prinodex.app.frame.BaseActivity;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.map.MapTool;
import com.prinodex.app.frame.util.LocationUtil;
import com.prinodex.app.frame.util.ToastUtil;

/**
 * Picks a location on the map: the map opens on the phone's position, the user moves it under the
 * pin in the middle, and the pin's point goes back to the page as MyLatLonPoint JSON.
 */
public class LocationMapActivity extends BaseActivity implements LocationSource {
    /** The result's extra: the chosen point's JSON. */
    public static final String LOCATION = "location";
    /**
     * Intent extra key that carries the page's callback id into this screen.
     */
    private static final String CALLBACK_ID = "callBackId";

    private MapView mapView;
    private AMap aMap;
    private OnLocationChangedListener locationChangedListener;
    private String callBackId;
    /**
     * Set by the first successful fix. It keeps later fixes from moving the camera.
     */
    private boolean located;

    public static void startActivity(Activity activity, String callBackId, int requestCode) {
        Intent intent = new Intent(activity, LocationMapActivity.class);
        intent.putExtra(CALLBACK_ID, callBackId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callBackId = getIntent().getStringExtra(CALLBACK_ID);
        setContentView(R.layout.activity_map);
        mapView = findViewById(R.id.map);
        // The toolbar's right area is hidden, and its back button only closes the screen without
        // returning a location.
        findViewById(R.id.right).setVisibility(View.GONE);
        findViewById(R.id.left).setOnClickListener(v -> finish());
        Button ok = findViewById(R.id.btn_right);
        ok.setText(text(R.string.sure));
        ok.setVisibility(View.VISIBLE);
        ok.setOnClickListener(v -> returnLocation());
        // The pin's tip, its bottom middle, sits on the map's centre.
        ImageView pin = new ImageView(this);
        pin.setImageResource(R.mipmap.default_marker);
        // The pin is centred, so its middle is on the map centre. Shifting it up by half its
        // height puts its bottom edge there; for example, a 60 px tall image moves up 30 px. The
        // offset is recomputed on every layout, so a size change keeps it right.
        pin.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> v.setTranslationY(-(b - t) / 2f));
        FrameLayout fl = findViewById(R.id.fl);
        fl.addView(pin, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // mapView.onCreate must run before the map is used; it receives the state that
        // onSaveInstanceState stored.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        // Registering this class as the location source makes the map call activate when the
        // my-location layer is switched on just below.
        aMap.setLocationSource(this);
        aMap.getUiSettings().setMyLocationButtonEnabled(true);
        aMap.setMyLocationEnabled(true);
        after();
    }

    private void returnLocation() {
        // The camera target is the map's centre, which is where the pin's tip sits.
        LatLng target = aMap.getCameraPosition().target;
        MyLatLonPoint point = new MyLatLonPoint(target.latitude, target.longitude);
        MapTool.returnLocation(this, point.toString(), callBackId);
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        locationChangedListener = listener;
        // The fix comes back through a method reference to onLocationChanged, whenever it arrives.
        LocationUtil.getAMapLocation(this::onLocationChanged);
    }

    @Override
    public void deactivate() {
        locationChangedListener = null;
    }

    /**
     * The first fix moves the map there; later ones only move the position dot, so a point the user
     * picked stays under the pin.
     */
    private void onLocationChanged(AMapLocation location) {
        // Fixes that come after deactivate, for example after onPause, are ignored.
        if (locationChangedListener == null) {
            return;
        }
        // A null or failed fix only shows a toast; the map keeps its current camera and located
        // stays false, so a later good fix still centres it.
        if (location == null || location.getErrorCode() != AMapLocation.LOCATION_SUCCESS) {
            ToastUtil.toastLong(R.string.positioning_failed);
            return;
        }
        locationChangedListener.onLocationChanged(location);
        if (!located) {
            located = true;
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(location.getLatitude(), location.getLongitude()), 17));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        deactivate();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }
}
