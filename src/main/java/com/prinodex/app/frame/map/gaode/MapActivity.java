/*
 * Lets the user pick a place by panning the map under a pin that stays at the centre of the frame.
 * A single location fix zooms the map in. Each finished camera move stores the target in location
 * and starts an asynchronous reverse geocode, and its result redraws an address marker. Save asks
 * for a screenshot and a fresh geocode. Whichever of the two callbacks arrives second finds both
 * the file path and the address, and hands them with the centre coordinates to a background
 * upload. The saving flag decides whether a geocode result redraws the marker or uploads, and
 * progDialog is shared by loading, saving and upload.
 */
package com.prinodex.app.frame.map.gaode;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.Projection;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.prinodex.app.frame.BaseActivity;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.language.TextTool;
import com.prinodex.app.frame.map.model.InfoWindowInfo;
import com.prinodex.app.frame.util.DialogUtil;
import com.prinodex.app.frame.util.FileUtil;
import com.prinodex.app.frame.util.GsonUtils;
import com.prinodex.app.frame.util.ToastUtil;
import com.prinodex.app.frame.web.upload.UploadImageTool;
import com.prinodex.app.frame.web.upload.model.ImageSendModel;
import com.prinodex.app.frame.web.upload.model.UploadMapModel;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Picks a location by panning the map under a fixed centre pin, reverse-geocodes the centre, then
 * on save uploads a map screenshot along with the address and the coordinates under the pin.
 */
public class MapActivity extends BaseActivity implements
        AMap.OnMapScreenShotListener,
        AMapLocationListener,
        LocationSource,
        AMap.OnCameraChangeListener,
        GeocodeSearch.OnGeocodeSearchListener {

    public static final String MARKER_TITLE = "markertitle";
    public static final String MARKER_MESSAGE = "markermessage";
    private TextView markerTitleView;
    private TextView markerMsgView;
    private LinearLayout marker_info;
    private Marker marker;
    private ImageView markerImage;
    private FrameLayout.LayoutParams markerImageParams;
    private AMapLocationClient mlocationClient;
    private AMapLocationClientOption mLocationOption;
    private LocationSource.OnLocationChangedListener mListener;
    private MapView mapView;
    private AMap aMap;
    private ImageSendModel sendModel;
    private FrameLayout fl;
    private Button right;
    public static final float ZOOM = 19F;
    /**
     * Target of the latest finished camera move. getAddress geocodes this point, and it is the
     * coordinate pair sent with the upload.
     */
    private LatLng location;
    private GeocodeSearch geocoderSearch;
    /**
     * Formatted address from the last geocode, or the unknown-address text after a failed geocode
     * during a save. saveScreen clears it, so the upload waits for a new one.
     */
    private String placeInfo;
    /**
     * Path of the PNG written by the latest screenshot. It stays null until the screenshot for the
     * current save has been stored.
     */
    private String mapFilePath;
    private UploadMapModel uploadModel;
    /**
     * True from the save click until the upload starts. While it is set, getAddress shows the
     * dialog and geocode results go to the upload instead of redrawing the marker.
     */
    private boolean saving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        mapView = findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);// 此方法必须重写
        initView();
        // initMap runs after initView because the location and camera callbacks it registers use
        // fl and the save button.
        initMap();
        // The loading dialog stays up until the first location callback dismisses it.
        showDialog();
        // sendModel must be set before any geocode result reaches addMarkersToMap, which reads the
        // marker title and message from it.
        initValue();
        super.after();
    }

    private void initValue() {
        // The caller passes the request as JSON under this key. Its upload URL, callback id, type
        // and request code configure the upload model.
        String str = getIntent().getStringExtra("ImageSendModel");
        sendModel = GsonUtils.jsonToEntity(str, ImageSendModel.class);
        uploadModel = new UploadMapModel();
        uploadModel.setActivity(this);
        uploadModel.setUploadUrl(sendModel.getUploadUrl());
        uploadModel.setCallBackId(sendModel.getCallbackId());
        uploadModel.setSourceType(0);
        // Request code 10 is the only value that turns the upload-now flag on.
        uploadModel.setUploadNow(sendModel.getRequestCode() == 10);
        uploadModel.setType(sendModel.getType());


    }

    private void initView() {
        fl = findViewById(R.id.fl);
        TextView title = findViewById(R.id.title);
        title.setText(text(R.string.map));
        findViewById(R.id.right).setVisibility(View.GONE);
        right = findViewById(R.id.btn_right);
        right.setText(text(R.string.save));
        // Save stays hidden until a successful fix makes it visible in onLocationChanged.
        right.setVisibility(View.INVISIBLE);
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before saveScreen so the geocode result takes the upload path
                // instead of redrawing the marker. The upload clears it.
                saving = true;
                saveScreen();
            }
        });
        ImageButton left = findViewById(R.id.left);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initMap() {
        if (aMap == null) {
            aMap = mapView.getMap();
            String language = appConfig.getLanguage();
            // English is used only when the app language equals TextTool.EN. Any other value, null
            // included, gives Chinese map labels and Chinese search results.
            if (TextTool.EN.equals(language)) {
                aMap.setMapLanguage(language);
                // The search language is set on a shared singleton, so it also controls the
                // language of the reverse-geocode addresses.
                ServiceSettings.getInstance().setLanguage("en");
            } else {
                ServiceSettings.getInstance().setLanguage("zh-CN");
                aMap.setMapLanguage(AMap.CHINESE);
            }
        }
        setLocation();
        setListener();
    }

    private void setListener() {
        // Camera changes drive both the centre pin and the geocode. The geocoder is created in
        // this method, before a camera-finish callback can reach getAddress.
        aMap.setOnCameraChangeListener(this);
        try {
            geocoderSearch = new GeocodeSearch(this);
        } catch (AMapException e) {
            e.printStackTrace();
        }
        geocoderSearch.setOnGeocodeSearchListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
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
        // deactivate drops the client, so the next activate builds and starts a new single-shot
        // client.
        deactivate();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    private void setLocation() {
        // With this activity as the location source, enabling the location layer makes the map
        // call activate.
        aMap.setLocationSource(this);// 设置定位监听
        aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        // 自定义系统定位蓝点
        hideSdkDefaultLocationMarker();
    }

    /**
     * 隐藏sdk自带的定位图标
     */
    private void hideSdkDefaultLocationMarker() {
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        // Fully transparent fill and stroke with zero width leave only the icon. Anchor (0.5, 1)
        // puts the icon's bottom centre on the fix.
        myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));// 设置辐射区域为透明，这样就等于隐藏辐射区域了
        myLocationStyle.strokeColor(Color.argb(0, 0, 0, 0));
        myLocationStyle.strokeWidth(0);
        myLocationStyle.anchor(0.5f, 1);
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.default_marker));// 设置小蓝点的图标
        aMap.setMyLocationStyle(myLocationStyle);
    }

    /**
     * 截图成功后回调,并保存到本地
     */
    @Override
    public void onMapScreenShot(Bitmap bitmap) {
        // If the bitmap is null, nothing is written and mapFilePath stays null, so the geocode
        // callback's upload attempt returns early.
        if (bitmap == null) return;
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            // The name carries the time down to seconds, so two saves within the same second write
            // to the same file.
            mapFilePath = FileUtil.getMapPrintScreenDir() + "/map_" + simpleDateFormat.format(new Date()) + ".png";
            FileOutputStream fos = new FileOutputStream(mapFilePath);
            // PNG is lossless, so the quality of 100 has no effect on the output.
            boolean saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            try {
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Only a written file tries the upload, and that attempt still returns early if the
            // geocode has not filled placeInfo yet.
            if (saved) {
                Log.e("MapActivity", "截图成功,mapFilePath==>" + mapFilePath);
                returnMapPrintFilePathAndFinish();
            } else {
                ToastUtil.toastShort(R.string.screenshot_faile);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        mListener = listener;
        // A client is built only when none exists, so a repeated activate while one is running
        // only swaps the listener.
        if (mlocationClient == null) {
            try {
                mlocationClient = new AMapLocationClient(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mLocationOption = new AMapLocationClientOption();
            //设置定位监听
            mlocationClient.setLocationListener(this);
            //设置为高精度定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置是否返回最新的定位时间
            mLocationOption.setOnceLocationLatest(true);
            //设置为单次定位
            mLocationOption.setOnceLocation(true);
            mlocationClient.setLocationOption(mLocationOption);
            // 开始定位
            mlocationClient.startLocation();
        }
    }

    @Override
    public void deactivate() {
        mListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    /**
     * 定位结果的回调
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // 定位回调监听
        if (mListener != null && aMapLocation != null) {
            // On success the save button appears, the fix goes to the map's location layer, and
            // the camera zooms to level 18.
            if (aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                right.setVisibility(View.VISIBLE);
                // 显示系统小蓝点
                mListener.onLocationChanged(aMapLocation);
                //移动到当前位置
                aMap.moveCamera(CameraUpdateFactory.zoomTo(18));
                LatLng loc = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                // The marker is moved only when a geocode has already drawn one.
                if (marker != null) {
                    marker.setPosition(loc);
                }
            } else {
                right.setVisibility(View.INVISIBLE);
                // 定位失败时，可通过ErrCode（错误码）信息来确定失败的原因，errInfo是错误信息
                Log.e("AmapErr", text(R.string.positioning_failed) + "," + aMapLocation.getErrorCode() + ": " + aMapLocation.getErrorInfo());
                showErrToast(aMapLocation.getErrorCode());
            }
            closeLoadingProgress();
            Log.e("onLocationChanged", "定位一次");
        }
        // This runs even when the listener is gone, so any location callback closes the loading
        // dialog.
        dismissDialog();
    }

    /**
     * 根据错误码展示错误信息
     */
    private void showErrToast(int errorCode) {
        String tip = null;
        // Each case maps an error code to a message. For example, 12 asks the user to turn on GPS,
        // and 4 gives the failed text plus "4" plus the check-network text. Codes that are not
        // listed leave tip null, and no toast is shown.
        switch (errorCode) {
            case 1:
            case 2:
            case 9:
                tip = text(R.string.positioning_failed) + errorCode + "," + text(R.string.return_retry);
                break;
            case 3:
            case 4:
            case 5:
            case 11:
            case 13:
                tip = text(R.string.positioning_failed) + errorCode + "," + text(R.string.check_network);
                break;
            case 14:
                tip = text(R.string.gps_signal_weak);
                break;
            case 12:
                tip = text(R.string.please_open_gps);
                break;
            case 6:
            case 7:
            case 8:
            case 10:
                tip = text(R.string.positioning_failed) + errorCode;
                break;
        }
        if (TextUtils.isEmpty(tip)) {
            return;
        }
        ToastUtil.toastLong(tip);
    }

    /**
     * 关闭定位等待对话框
     */
    private void closeLoadingProgress() {
        if (progDialog != null) {
            progDialog.dismiss();
        }
    }

    /**
     * 往地图上添加mark
     *
     * @param latlng marker的位置
     * @param place  地址信息
     */
    private void addMarkersToMap(LatLng latlng, String place) {
        // Callers clear the map first, so each geocode leaves exactly one address marker.
        MarkerOptions markerOptions = new MarkerOptions().position(latlng).draggable(true);
        marker = aMap.addMarker(markerOptions);
        View markerView = getMarkerView();
        String title = sendModel.getMarkerTitle();
        String msg = sendModel.getMarkerMessage();
        // The info window shows when there is a title or an address. The message prefers
        // sendModel's text over the address. For example, with an empty title and message and the
        // address "X", the title stays hidden and the message shows "X".
        if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(place)) {
            setMarkerTitle(title);
            if (TextUtils.isEmpty(msg)) {
                setMarkerMsg(place);
            } else {
                setMarkerMsg(msg);
            }
            showMarkerInfoWindow();
        }
        // The icon is rendered from the view here, after its texts and visibility are set, so the
        // bitmap includes them.
        marker.setIcon(BitmapDescriptorFactory.fromView(markerView));
    }

    private View getMarkerView() {
        // Each call inflates a new layout and repoints the three view fields at it, so the setters
        // always act on the newest marker view.
        View markerView = LayoutInflater.from(this).inflate(R.layout.map_marker, null);
        marker_info = markerView.findViewById(R.id.marker_info);
        markerMsgView = markerView.findViewById(R.id.marker_msg);
        markerTitleView = markerView.findViewById(R.id.marker_title);
        return markerView;
    }

    private void setMarkerMsg(String msg) {
        Log.e("markerMessage", msg);
        if (markerMsgView == null) return;
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        markerMsgView.setText(msg);
        markerMsgView.setVisibility(View.VISIBLE);
    }

    private void setMarkerTitle(String title) {
        if (markerTitleView == null) return;
        if (TextUtils.isEmpty(title)) {
            return;
        }
        markerTitleView.setText(title);
        markerTitleView.setVisibility(View.VISIBLE);
    }

    private void showMarkerInfoWindow() {
        if (marker_info != null)
            marker_info.setVisibility(View.VISIBLE);
    }

    private void hideMarkerInfoWindow() {
        if (marker_info != null)
            marker_info.setVisibility(View.INVISIBLE);
    }

    /**
     * marker点击时跳动一下
     */
    public void jumpPoint(final Marker marker) {
        if (marker == null)
            return;
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = aMap.getProjection();
        final LatLng markerLatlng = marker.getPosition();
        Point markerPoint = proj.toScreenLocation(markerLatlng);
        markerPoint.offset(0, -15);
        final LatLng startLatLng = proj.fromScreenLocation(markerPoint);
        final long duration = 300;

        final Interpolator interpolator = new BounceInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed
                        / duration);
                double lng = t * markerLatlng.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * markerLatlng.latitude + (1 - t)
                        * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                if (t < 1.0) {
                    handler.postDelayed(this, 40);
                    hideMarkerInfoWindow();
                } else {
                    showMarkerInfoWindow();
                }
            }
        });
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Clearing removes the address marker while the map moves. The centre pin is a view over
        // the map, not an overlay, so it stays.
        aMap.clear();
        addCentrePin();
    }

    public void addCentrePin() {
        if (markerImage == null) {
            markerImage = new ImageView(this);
            markerImage.setImageResource(R.mipmap.ic_mark);
            markerImage.bringToFront();
            // The pin is 30 by 40 dp. With centre gravity, a bottom margin of 20 dp raises it by
            // half its 40 dp height, so its bottom tip lands on the frame centre, which is the
            // camera target.
            int width = dip2px(30);
            int height = dip2px(40);
            markerImageParams = new FrameLayout.LayoutParams(width, height);
            markerImageParams.gravity = Gravity.CENTER;
            markerImageParams.bottomMargin = dip2px(20);
        }
        // Added once: later camera changes find the pin already on the frame.
        if (markerImage.getParent() == null) {
            fl.addView(markerImage, markerImageParams);
        }
    }

    private int dip2px(float dpValue) {
        // For example, 30 dp at density 2.0 gives 60 px. The cast truncates any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getResources().getDisplayMetrics());
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // The target is the map centre, the point under the pin's tip.
        location = cameraPosition.target;
        getAddress();
    }

    public void saveScreen() {
        // The screenshot and the geocode are asynchronous. Each of their callbacks tries the
        // upload, in whichever order they arrive. Both results are dropped first, so the later
        // callback uploads this save's shot and address once.
        mapFilePath = null;
        placeInfo = null;
        // The screenshot arrives later in onMapScreenShot. invalidate redraws the map for it, and
        // getAddress shows the dialog because saving is already true.
        aMap.getMapScreenShot(this);
        aMap.invalidate();
        getAddress();
    }

    public void returnMapPrintFilePathAndFinish() {
        // When either value is missing, the dialog closes and the call returns, and the callback
        // that arrives later calls again.
        if (TextUtils.isEmpty(mapFilePath) || TextUtils.isEmpty(placeInfo)) {
            dismissDialog();
            return;
        }

        final InfoWindowInfo info = new InfoWindowInfo();
        info.setContent(placeInfo);
        // The point under the pin, which the address was looked up for. A marker, when one is
        // drawn, may still stand where an earlier camera position was geocoded.
        LatLng position = location;
        info.setLatitude(position.latitude);
        info.setLongitude(position.longitude);
        // The upload runs off the main thread. The dialog is handed over to the upload model.
        // Later geocodes of camera moves only redraw the marker again.
        saving = false;
        new Thread() {
            @Override
            public void run() {
                uploadModel.setFilePath(mapFilePath);
                // The upload model receives whichever dialog progDialog holds at this moment.
                uploadModel.setDialog(progDialog);
                UploadImageTool.uploadMapPhoto(info, uploadModel, sendModel);
            }
        }.start();

    }

    private ProgressDialog progDialog = null;

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
        // 1000 is the success code of the search SDK. Any other code, or an empty address, ends in
        // the positioning-failed toast, and on the save path in the upload without an address.
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            // The address counts only when the result, its address object and the formatted text
            // are all non-null.
            if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null
                    && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
                placeInfo = regeocodeResult.getRegeocodeAddress().getFormatAddress();
                if (saving) {
                    returnMapPrintFilePathAndFinish();
                } else {
                    // Outside a save, the result replaces the old marker with one at location
                    // showing this address.
                    aMap.clear();
                    addMarkersToMap(location, placeInfo);
                }
                return;
            }
        }
        ToastUtil.toastLong(R.string.positioning_failed);
        if (saving) {
            // Without an address the save still goes ahead, naming the place as unknown.
            placeInfo = text(R.string.cannot_get_choose_address_info);
            returnMapPrintFilePathAndFinish();
        }
    }

    /**
     * Only reverse geocoding is requested, so this forward-geocode callback does nothing.
     */
    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

    public void showDialog() {
        // Each call builds a new dialog and overwrites progDialog, so dismissDialog and
        // closeLoadingProgress reach only the latest one.
        progDialog = new ProgressDialog(this);
        //设置进度条风格，风格为圆形，旋转的
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setIndeterminate(false);
        //设置ProgressDialog是否可以按退回按键取消
        progDialog.setCancelable(true);
        progDialog.setMessage(text(R.string.loading_point));
        progDialog.show();
        DialogUtil.setDialogWidth(progDialog, 270);
    }

    public void dismissDialog() {
        if (progDialog != null) {
            progDialog.dismiss();
        }
    }

    /**
     * 响应逆地理编码
     */
    public void getAddress() {
        // The dialog appears only during a save, so geocodes from camera moves run without it.
        if (saving) {
            showDialog();
        }
        LatLonPoint latLonPoint = new LatLonPoint(location.latitude, location.longitude);
        // The search looks within a 200 m radius of the point, in AMap coordinates.
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);
        geocoderSearch.getFromLocationAsyn(query);
    }

}
