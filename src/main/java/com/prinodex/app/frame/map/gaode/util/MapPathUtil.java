/*
 * Helpers for track points held as MapPath records. They turn a point into an AMap LatLng, compute
 * the bounding box of a track, fill each point's millisecond timestamp from its date-time string,
 * and sort points by that timestamp. Sorting reads getTimeMillis, so a parseDateStr overload must
 * run over the points before sortMapPathByTime gives a time order.
 */
package com.prinodex.app.frame.map.gaode.util;

import com.amap.api.maps2d.AMapException;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.prinodex.app.frame.map.model.MapPath;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 地图路线工具
 */
public class MapPathUtil {
    /**
     * MapPath 转为 LatLng
     */
    public static LatLng getLatLng(MapPath mapPath) {
        return new LatLng(mapPath.getLatitude(), mapPath.getLongitude());
    }

    /**
     * 计算路线的区域
     */
    public static LatLngBounds getLatLngBounds(List<MapPath> mapPathList) {
        // Fewer than two points yields null instead of a box, so a single-point track has no
        // bounds.
        if (mapPathList == null || mapPathList.size() < 2) {
            return null;
        }
        // Both corners start at the first point, which gives the min/max scan a real starting
        // value; visiting that point again in the loop changes nothing.
        MapPath firstPath = mapPathList.get(0);
        double lat1 = firstPath.getLatitude();
        double lon1 = firstPath.getLongitude();
        double lat2 = firstPath.getLatitude();
        double lon2 = firstPath.getLongitude();
        for (MapPath mapPath : mapPathList) {
            double nowLat = mapPath.getLatitude();
            double nowLon = mapPath.getLongitude();
            if (nowLat > lat2) {
                lat2 = nowLat;
            }
            if (nowLat < lat1) {
                lat1 = nowLat;
            }
            if (nowLon > lon2) {
                lon2 = nowLon;
            }
            if (nowLon < lon1) {
                lon1 = nowLon;
            }
        }
        // The corners are south-west (smallest lat and lon) and north-east (largest). For points
        // (30.1, 120.5) and (30.4, 120.2) this gives (30.1, 120.2) and (30.4, 120.5).
        LatLng startLatLng = new LatLng(lat1, lon1);
        LatLng endLatLng = new LatLng(lat2, lon2);
        try {
            return new LatLngBounds(startLatLng, endLatLng);
        } catch (AMapException e) {
            // The constructor declares AMapException. It is printed and null is returned, so
            // callers get the same result as for a too-short list.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 将路线日期时间转为时间戳
     * @param mapPath
     * @param sdf
     */
    public static void parseDateStr(MapPath mapPath, SimpleDateFormat sdf) throws ParseException {
        mapPath.setTimeMillis(sdf.parse(mapPath.getDatetime()).getTime());
    }

    /**
     * 将路线日期时间转为时间戳
     * @param mapPathList
     * @param sdf
     */
    public static void parseDateStr(List<MapPath> mapPathList, SimpleDateFormat sdf) throws ParseException {
        // A ParseException stops the loop at the first bad point, and the points before it keep
        // their new timestamps.
        for (MapPath mapPath: mapPathList) {
            parseDateStr(mapPath, sdf);
        }
    }

    /**
     * 将路线 按照时间戳 从小到大 排序
     * @param list
     */
    public static void sortMapPathByTime(List<MapPath> list) {
        if (list == null || list.size() < 2) {
            return;
        }
        Collections.sort(list, new Comparator<MapPath>() {

            @Override
            public int compare(MapPath o1, MapPath o2) {
                // The two longs are compared instead of subtracted, so no difference is narrowed
                // to int. Equal timestamps keep their input order because Collections.sort is
                // stable.
                long firstTime = o1.getTimeMillis();
                long secondTime = o2.getTimeMillis();
                if (firstTime > secondTime) {
                    return 1;
                } else if (firstTime == secondTime) {
                    return 0;
                } else {
                    return -1;
                }
            }

        });
    }

}
