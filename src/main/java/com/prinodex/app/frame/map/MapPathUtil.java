/*
 * Helpers for map points. They compute the bounding box that fits a list of points and convert
 * marker info into bare coordinate points for that box. They also fill each point's timeMillis
 * from its datetime string and sort points by that time.
 */
package com.prinodex.app.frame.map;

import com.amap.api.maps2d.AMapException;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.prinodex.app.frame.map.model.InfoWindowInfo;
import com.prinodex.app.frame.map.model.MapPath;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MapPathUtil {
	public static LatLng getLatLng(MapPath mapPath) {
		return new LatLng(mapPath.getLatitude(), mapPath.getLongitude());
	}

	public static LatLngBounds getLatLngBounds(List<MapPath> list) {
		// Fewer than two points give no box, so callers must handle a null result.
		if (list == null || list.size() < 2)
			return null;

		MapPath firstMapPath = list.get(0);
		double minLat = firstMapPath.getLatitude();
		double minLon = firstMapPath.getLongitude();
		double maxLat = firstMapPath.getLatitude();
		double maxLon = firstMapPath.getLongitude();
		double latitude;
		double longitude;
		// Single pass for min and max; e.g. points (30, 120) and (31, 119) give southwest (30,
		// 119) and northeast (31, 120).
		for (MapPath mapPath : list) {
			latitude = mapPath.getLatitude();
			longitude = mapPath.getLongitude();
			if (latitude > maxLat)
				maxLat = latitude;
			if (latitude < minLat)
				minLat = latitude;

			if (longitude > maxLon)
				maxLon = longitude;
			if (longitude < minLon)
				minLon = longitude;
		}

		LatLng southwest = new LatLng(minLat, minLon);
		LatLng northeast = new LatLng(maxLat, maxLon);
		LatLngBounds latLngBounds;
		try {
			latLngBounds = new LatLngBounds(southwest, northeast);
		} catch (AMapException e) {
			// A bounds the map library rejects also yields null.
			e.printStackTrace();
			latLngBounds = null;
		}

		return latLngBounds;
	}

	public static LatLngBounds getLatLngBoundsByInfoList(List<InfoWindowInfo> infoWindowInfoList) {
		List<MapPath> list = createMapPathList(infoWindowInfoList);
		return getLatLngBounds(list);
	}

	/**
	 * Only coordinates are copied; title, content and link play no part in the bounds.
	 */
	private static List<MapPath> createMapPathList(List<InfoWindowInfo> infoWindowInfoList) {
		List<MapPath> list = new ArrayList<>();
		MapPath path;
		for (InfoWindowInfo info : infoWindowInfoList) {
			path = new MapPath();
			list.add(path);
			path.setLongitude(info.getLongitude());
			path.setLatitude(info.getLatitude());
		}
		return list;
	}

	public static void parseDateStr(MapPath mapPath, SimpleDateFormat sdf) throws ParseException {
		mapPath.setTimeMillis(sdf.parse(mapPath.getDatetime()).getTime());
	}

	/**
	 * Stops at the first unparsable string, leaving earlier points already updated.
	 */
	public static void parseDateStr(List<MapPath> list, SimpleDateFormat sdf) throws ParseException {
		for (MapPath mapPath : list) {
			parseDateStr(mapPath, sdf);
		}
	}

	/**
	 * Sorts ascending by timeMillis, comparing rather than subtracting so large millisecond gaps
	 * cannot overflow an int result; Collections.sort keeps equal times in their original order.
	 */
	public static void sortMapPathByTime(List<MapPath> list) {
		if (list == null || list.size() < 2)
			return;

		Collections.sort(list, new Comparator<MapPath>() {
			@Override
			public int compare(MapPath o1, MapPath o2) {
				long millis1 = o1.getTimeMillis();
				long millis2 = o2.getTimeMillis();
				return millis1 > millis2 ? 1 : (millis1 == millis2 ? 0 : -1);
			}
		});
	}
}
