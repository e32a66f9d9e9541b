package com.prinodex.app.frame.map.gaode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.prinodex.app.frame.BaseActivity;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.map.MapTool;
import com.prinodex.app.frame.util.ToastUtil;

/**
 * Picks a location on the map: the map opens on the phone's position, the user moves it under the
 * pin in the middle, and the pin's point goes back to the page as MyLatLonPoint JSON.
 */
public class LocationMapActivity extends BaseActivity implements LocationSource, AMapLocationListener {
    /** The result's extra: the chosen point's JSON. */
    public static final String LOCATION = "location";
    private static final String CALLBACK_ID = "callBackId";

    private MapView mapView;
    private AMap aMap;
    private AMapLocationClient locationClient;
    private OnLocationChangedListener locationChangedListener;
    private String callBackId;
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
        FrameLayout root = new FrameLayout(this);
        mapView = new MapView(this);
        root.addView(mapView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The pin's tip, its bottom middle, sits on the map's centre.
        ImageView pin = new ImageView(this);
        pin.setImageResource(R.mipmap.default_marker);
        pin.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> v.setTranslationY(-(b - t) / 2f));
        root.addView(pin, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        LinearLayout bar = new LinearLayout(this);
        bar.setBackgroundColor(Color.WHITE);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        Button back = new Button(this);
        back.setText(text(R.string.cancel));
        back.setOnClickListener(v -> finish());
        Button ok = new Button(this);
        ok.setText(text(R.string.sure));
        ok.setOnClickListener(v -> returnLocation());
        LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        bar.addView(back, weight);
        bar.addView(ok, new LinearLayout.LayoutParams(weight));
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        bar.setPadding(padding, padding, padding, padding);
        root.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);

        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        aMap.setLocationSource(this);
        aMap.getUiSettings().setMyLocationButtonEnabled(true);
        aMap.setMyLocationEnabled(true);
        after();
    }

    private void returnLocation() {
        LatLng target = aMap.getCameraPosition().target;
        MyLatLonPoint point = new MyLatLonPoint(target.latitude, target.longitude);
        MapTool.returnLocation(this, point.toString(), callBackId);
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        locationChangedListener = listener;
        if (locationClient != null) {
            return;
        }
        try {
            locationClient = new AMapLocationClient(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.toastLong(R.string.positioning_failed);
            return;
        }
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setOnceLocation(true);
        option.setOnceLocationLatest(true);
        locationClient.setLocationOption(option);
        locationClient.setLocationListener(this);
        locationClient.startLocation();
    }

    @Override
    public void deactivate() {
        locationChangedListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }

    /**
     * The first fix moves the map there; later ones only move the position dot, so a point the user
     * picked stays under the pin.
     */
    @Override
    public void onLocationChanged(AMapLocation location) {
        if (location == null || locationChangedListener == null) {
            return;
        }
        if (location.getErrorCode() != 0) {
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
