/*
 * Shows points on an AMap 2D map with tappable info windows. It is launched with either one
 * "lat,lng" string under COORD or a JSON array of marker info under INFO_ARR. onCreate parses the
 * intent, sets the map language and waits for the map to load, then setUpMap animates the camera.
 * Only when an animation finishes does cameraCallback call showMarks, which adds the markers once
 * and reveals the count and location buttons. Marker, info-window and map taps open, follow or
 * close the windows.
 */
package com.prinodex.app.frame.map.gaode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.ServiceSettings;
import com.prinodex.app.frame.BaseActivity;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.language.TextTool;
import com.prinodex.app.frame.map.MapPathUtil;
import com.prinodex.app.frame.map.model.InfoWindowInfo;
import com.prinodex.app.frame.map.model.InfoWindowInfoStr;
import com.prinodex.app.frame.util.GsonUtils;
import com.prinodex.app.frame.util.ToastUtil;
import com.prinodex.app.frame.util.image.ImageUtil;
import com.prinodex.app.frame.web.activity.PrinodexWebViewActivity;

import java.util.ArrayList;
import java.util.List;

public class AMapMarkInfoActivity extends BaseActivity
		implements AMap.InfoWindowAdapter, AMap.OnMapClickListener {
	public static final String COORD = "coord";
	public static final String INFO_ARR = "info_arr";
	private MapView mapView;

	private AMap aMap;

	/**
	 * Multi-marker mode; markerInfo is the JSON array read by initData.
	 */
	public static void startActivity(Activity activity, String markerInfo) {
		Intent intent = new Intent(activity, AMapMarkInfoActivity.class);
		intent.putExtra(INFO_ARR, markerInfo);
		activity.startActivity(intent);
	}

	/**
	 * Single-marker mode; coord is read as "latitude,longitude".
	 */
	public static void startForOneMark(Activity activity, String coord) {
		Intent intent = new Intent(activity, AMapMarkInfoActivity.class);
		intent.putExtra(COORD, coord);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_polyline);
		mapView = findViewById(R.id.map);
		// The MapView must receive onCreate with the saved state before getMap is used.
		mapView.onCreate(savedInstanceState);
		findViewById(R.id.right).setVisibility(View.GONE);
		right = findViewById(R.id.btn_right);
		// Stays invisible until showMarks writes the marker count.
		right.setVisibility(View.INVISIBLE);
		findViewById(R.id.left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_location).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Makes the next showMarks open the first marker's window.
				isClickLocationBtn = true;
				showFirstMark();
			}
		});
		initData();
		aMap = mapView.getMap();
		String language = appConfig.getLanguage();
		// English uses the stored code for map labels and "en" for services; every other setting,
		// AUTO included, uses Chinese.
		if (TextTool.EN.equals(language)) {
			aMap.setMapLanguage(language);
			ServiceSettings.getInstance().setLanguage("en");
		} else {
			ServiceSettings.getInstance().setLanguage("zh-CN");
			aMap.setMapLanguage(AMap.CHINESE);
		}
		aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
			@Override
			public void onMapLoaded() {
				setUpMap();
			}
		});
		aMap.setInfoWindowAdapter(this);
		aMap.setOnMapClickListener(this);
		aMap.setOnInfoWindowClickListener(infoWindowClickListener);
		aMap.setOnMarkerClickListener(markerClickListener);
		aMap.getUiSettings().setZoomControlsEnabled(false);
		super.after();
	}

	private String coord;

	/**
	 * COORD wins: when it is non-empty, INFO_ARR is never read. Any parse failure leaves infoList
	 * null, which setUpMap reports with a toast.
	 */
	private void initData() {
		Intent intent = getIntent();
		if (intent == null) return;
		coord = intent.getStringExtra(COORD);
		if (!TextUtils.isEmpty(coord)) {
			isOneMark = true;
			return;
		}
		String infoArrStr = intent.getStringExtra(INFO_ARR);
		if (!TextUtils.isEmpty(infoArrStr)) {
			try {
				List<InfoWindowInfoStr> list = GsonUtils.jsonToList(infoArrStr, InfoWindowInfoStr.class);
				if (list != null && !list.isEmpty()) {
					infoList = createInfoList(list);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private List<InfoWindowInfo> infoList;

	/**
	 * Entries missing either coordinate are skipped, but a non-numeric one throws out of the loop,
	 * so initData's catch drops the whole list.
	 */
	private List<InfoWindowInfo> createInfoList(List<InfoWindowInfoStr> list) {
		List<InfoWindowInfo> infoList = new ArrayList<>();
		String latStr;
		String lngStr;
		InfoWindowInfo windowInfo;
		for (InfoWindowInfoStr infoStr : list) {
			latStr = infoStr.getLatitude();
			lngStr = infoStr.getLongitude();
			if (TextUtils.isEmpty(latStr) || TextUtils.isEmpty(lngStr))
				continue;
			windowInfo = new InfoWindowInfo();
			windowInfo.setLongitude(Double.parseDouble(lngStr));
			windowInfo.setLatitude(Double.parseDouble(latStr));
			windowInfo.setTitle(infoStr.getTitle());
			windowInfo.setContent(infoStr.getContent());
			windowInfo.setUrlString(infoStr.getUrlString());
			infoList.add(windowInfo);
		}
		return infoList;
	}

	/**
	 * Set only for the COORD mode; showMarks then returns early because showOneMarker adds its own
	 * marker.
	 */
	private boolean isOneMark;

	private void setUpMap() {
		if (isOneMark) {
			showOneMarker();
			return;
		}
		if (infoList == null || infoList.isEmpty()) {
			ToastUtil.toastMiddle(R.string.insufficient_data_to_display_mark);
			return;
		}

		// A single point cannot form a bounds box, so the camera centres on it instead.
		if (infoList.size() < 2) {
			showFirstMark();
			return;
		}
		try {
			// Fits all points with 30dp padding; any failure building or applying the box falls
			// back to the first point.
			LatLngBounds latLngBounds = MapPathUtil.getLatLngBoundsByInfoList(infoList);
			aMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds,
					ImageUtil.dp2px(this, 30)), cameraCallback);
		} catch (Exception e) {
			showFirstMark();
		}
	}

	private void showOneMarker() {
		if (TextUtils.isEmpty(coord)) {
			ToastUtil.toastMiddle(R.string.insufficient_data_to_display_mark);
			return;
		}
		InfoWindowInfo info = new InfoWindowInfo();
		info.setTitle(text(R.string.take_photo_place));
		// E.g. "31.2,121.5" gives latitude 31.2 and longitude 121.5; a missing second part or a
		// non-number lands in the catch.
		String[] latLngArr = coord.split(",");
		double lat;
		double lon;
		try {
			lat = Double.parseDouble(latLngArr[0]);
			lon = Double.parseDouble(latLngArr[1]);
			// Exactly (0, 0) is rejected here, which also ensures showMark below returns a marker.
			if (lat == 0 && lon == 0) {
				ToastUtil.toastMiddle(R.string.invalid_place_data);
				return;
			}
			info.setLatitude(lat);
			info.setLongitude(lon);
		} catch (Exception e) {
			ToastUtil.toastMiddle(R.string.invalid_place_data);
			return;
		}

		Marker marker = showMark(info);
		marker.showInfoWindow();
		LatLng latLng = new LatLng(info.getLatitude(), info.getLongitude());
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 19), cameraCallback);
	}

	private Marker showMark(InfoWindowInfo info) {
		// Null info or both coordinates zero gives no marker, so callers must skip null.
		if (info == null || (info.getLatitude() == 0 && info.getLongitude() == 0))
			return null;
		LatLng latLng = new LatLng(info.getLatitude(), info.getLongitude());
		Marker marker = aMap.addMarker(new MarkerOptions()
				.position(latLng).icon(BitmapDescriptorFactory.fromBitmap(getMarkIcon()))
				.title(info.getTitle()).snippet(info.getContent()));
		// The info object rides on the marker so render and the info-window click listener can
		// read it back.
		marker.setObject(info);
		return marker;
	}

	private Bitmap icon;

	/**
	 * The 35dp icon is scaled once and reused for every marker.
	 */
	private Bitmap getMarkIcon() {
		if (icon == null) {
			int size = ImageUtil.dp2px(this, 35);
			icon = ImageUtil.zoomImage(getResources(), R.mipmap.ic_point, size, size);
		}
		return icon;
	}

	private AMap.CancelableCallback cameraCallback = new AMap.CancelableCallback() {
		@Override
		public void onFinish() {
			showMarks();
		}

		// An interrupted animation adds no markers; they appear only after a camera move
		// completes.
		@Override
		public void onCancel() {
		}
	};

	/**
	 * These forwards keep the MapView's rendering and saved state in step with the activity
	 * lifecycle.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	/**
	 * Centres at zoom 19 on the first entry; with no list it does nothing.
	 */
	private void showFirstMark() {
		if (infoList == null) return;
		InfoWindowInfo info = infoList.get(0);
		LatLng latLng = new LatLng(info.getLatitude(), info.getLongitude());
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 19), cameraCallback);
	}

	private List<Marker> markerList;

	public boolean isClickLocationBtn;

	/**
	 * markerList is built only on the first call, so later camera moves reuse the same markers.
	 * The first window opens when there is exactly one marker or after the location button. The
	 * count label is written once, guarded by the button's visibility.
	 */
	private void showMarks() {
		if (isOneMark) return;
		if (markerList == null) {
			markerList = new ArrayList<>();
			Marker marker;
			for (InfoWindowInfo info : infoList) {
				marker = showMark(info);
				if (marker != null) markerList.add(marker);
			}
		}
		// Counts only markers actually added, so entries at exactly (0, 0) are left out.
		int size = markerList.size();
		if (markerList.size() == 1 || isClickLocationBtn) {
			markerList.get(0).showInfoWindow();
			isClickLocationBtn = false;
		}
		aMap.invalidate();
		if (right.getVisibility() == View.VISIBLE) return;
		right.setVisibility(View.VISIBLE);
		right.setText(size + " " + text(R.string.marks));
		findViewById(R.id.btn_location).setVisibility(View.VISIBLE);
	}

	/**
	 * Both adapter methods inflate and fill the same layout, so the marker's title and snippet
	 * show whichever one the map uses.
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		View view = getLayoutInflater().inflate(R.layout.map_info_window, null);
		render(marker, view);
		return view;
	}

	@Override
	public View getInfoContents(Marker marker) {
		View view = getLayoutInflater().inflate(R.layout.map_info_window, null);
		render(marker, view);
		return view;
	}

	/**
	 * Title and content each hide when empty; a marker with no attached info shows neither.
	 */
	private void render(Marker marker, View view) {
		TextView title = view.findViewById(R.id.title);
		TextView content = view.findViewById(R.id.content);
		InfoWindowInfo info = (InfoWindowInfo) marker.getObject();
		if (info == null) {
			title.setVisibility(View.GONE);
			content.setVisibility(View.GONE);
			return;
		}
		String titleText = marker.getTitle();
		if (TextUtils.isEmpty(titleText)) {
			title.setVisibility(View.GONE);
		} else {
			title.setVisibility(View.VISIBLE);
			title.setText(titleText);
		}
		String snippet = marker.getSnippet();
		if (TextUtils.isEmpty(snippet)) {
			content.setVisibility(View.GONE);
		} else {
			content.setVisibility(View.VISIBLE);
			content.setText(snippet);
		}
	}

	private AMap.OnInfoWindowClickListener infoWindowClickListener = new AMap.OnInfoWindowClickListener() {
		@Override
		public void onInfoWindowClick(Marker marker) {
			InfoWindowInfo info = (InfoWindowInfo) marker.getObject();
			// A window without a link shows a toast instead of opening the web view.
			if (info == null || TextUtils.isEmpty(info.getUrlString())) {
				ToastUtil.toastLong(R.string.no_mark_info);
				return;
			}
			Intent intent = new Intent(AMapMarkInfoActivity.this, PrinodexWebViewActivity.class);
			intent.putExtra("url", info.getUrlString());
			startActivity(intent);
		}
	};
	private Button right;
	private AMap.OnMarkerClickListener markerClickListener = new AMap.OnMarkerClickListener() {
		@Override
		public boolean onMarkerClick(Marker marker) {
			marker.showInfoWindow();
			// Returning false leaves the map's default marker-click handling in place after the
			// window is opened.
			return false;
		}
	};

	@Override
	public void onMapClick(LatLng latLng) {
		List<Marker> markerList = aMap.getMapScreenMarkers();
		for (Marker marker : markerList) {
			if (marker.isInfoWindowShown())
				marker.hideInfoWindow();
		}
	}
}
