/*
 * Draws a recorded route on a map. startActivity passes the encoded points and their type string.
 * initData parses them with MapTool into pathArray, and setUpMap then needs at least two points to
 * continue. It puts start and end icons on the first and last points, joins each pair of
 * consecutive points with a red segment, and fits the camera to all points once the map has
 * loaded. MapView lifecycle calls are passed through.
 */
package com.prinodex.app.frame.map.gaode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolylineOptions;
import com.amap.api.services.core.ServiceSettings;
import com.prinodex.app.frame.BaseActivity;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.language.TextTool;
import com.prinodex.app.frame.map.MapPathUtil;
import com.prinodex.app.frame.map.MapTool;
import com.prinodex.app.frame.map.model.MapPath;
import com.prinodex.app.frame.util.ToastUtil;
import com.prinodex.app.frame.util.image.ImageUtil;

import java.util.List;

public class PolylineActivity extends BaseActivity{
    public static final int ICON_WIDTH = 25;
    public static final int ICON_HEIGHT = 40;
    /**
     * Padding in pixels kept around the route bounds when the camera fits them.
     */
    public static final int PADDING = 10;
    private AMap aMap;
    private MapView mapView;
    private List<MapPath> pathArray;//地图上点的集合
    public static final String DATE_TYPE = "date_type";
    public static final String ARRAY = "array";

    /**
     * 启动当前活动的方法
     * @param activity 启动本活动的活动
     * @param array    点坐标的集合
     * @param dateType 坐标的类型
     */
    public static void startActivity(Activity activity,String array,String dateType){
        Intent intent = new Intent(activity,PolylineActivity.class);
        intent.putExtra(ARRAY,array);
        intent.putExtra(DATE_TYPE,dateType);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_polyline);
        mapView = findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);// 此方法必须重写
        // initData must run before init, because setUpMap reads pathArray.
        initData();
        init();
        initView();
        super.after();
    }

    /**
     * 设置相关布局控件
     */
    private void initView() {
        findViewById(R.id.right).setVisibility(View.GONE);
        findViewById(R.id.title).setVisibility(View.INVISIBLE);
        findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 绘制地图图层之前的初始化数据
     */
    private void initData() {
        Intent intent = getIntent();
        if(intent == null){
            return;
        }
        // The parse result may be null, and setUpMap treats null the same as fewer than two
        // points.
        pathArray = MapTool.parseLineInfo(intent.getStringExtra(ARRAY),intent.getStringExtra(DATE_TYPE));
    }

    /**
     * 初始化amap对象
     */
    private void init() {
        if (aMap == null) {
            aMap = mapView.getMap();
            setUpMap();
        }
    }

    private void setUpMap() {
        String language = appConfig.getLanguage();
        if(TextTool.EN.equals(language)){
            aMap.setMapLanguage(language);
            ServiceSettings.getInstance().setLanguage("en");
        }else {
            //设置中文
            ServiceSettings.getInstance().setLanguage("zh-CN");
            aMap.setMapLanguage(AMap.CHINESE);
        }
        // For example, a single point shows the toast, and the map keeps only its language
        // setting, with no markers or lines.
        if(pathArray == null || pathArray.size() < 2){
            ToastUtil.toastMiddle(R.string.insufficient_data_to_display_line);
            return;
        }
        // Fitting to bounds needs the map's size, so it waits until the map has loaded.
        aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                LatLngBounds bounds = MapPathUtil.getLatLngBounds(pathArray);
                aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,PADDING));
            }
        });
        // The start icon goes on the first point and the end icon on the last.
        showMark(R.mipmap.ic_point_start, pathArray.get(0).getLatLng());
        showMark(R.mipmap.ic_point_end, pathArray.get(pathArray.size()-1).getLatLng());

        // Starting at 1 pairs each point with the one before it, so n points give n − 1 segments.
        // For example, 5 points give 4 segments.
        for(int i = 1;i < pathArray.size();i++){
            aMap.addPolyline(new PolylineOptions().
                    add(pathArray.get(i-1).getLatLng(),pathArray.get(i).getLatLng())
                    .color(Color.RED));
        }
    }

    private void showMark(int pathIcon,LatLng position) {
        MarkerOptions markerOptions = new MarkerOptions().position(position).draggable(true);
        Marker marker = aMap.addMarker(markerOptions);
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(getMarkIcon(pathIcon)));
        marker.hideInfoWindow();
    }

    private Bitmap getMarkIcon(int pathIcon) {
        // Both sides use the same 30 dp size, so the icons come out square.
        int iconHeight = ImageUtil.dp2px(this,30);
        return ImageUtil.zoomImage(this.getResources(), pathIcon,
                iconHeight,iconHeight);
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
}
