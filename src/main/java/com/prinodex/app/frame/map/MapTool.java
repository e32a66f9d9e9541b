/*
 * Static helpers for map screens. One hands a chosen address back to the calling activity as an OK
 * result and closes it. The other turns a JSON track into a time-ordered list of usable points.
 */
package com.prinodex.app.frame.map;

import android.app.Activity;
import android.content.Intent;

import com.prinodex.app.frame.map.gaode.LocationMapActivity;
import com.prinodex.app.frame.map.model.MapPath;
import com.prinodex.app.frame.util.GsonUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class MapTool {
	public static void returnLocation(Activity activity, String address, String callBackId) {
		Intent intent = new Intent();
		intent.putExtra(LocationMapActivity.LOCATION, address);
		// The callback id travels under the literal key "callackId", which the receiving side must
		// read as written.
		intent.putExtra("callackId", callBackId);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}

	public static List<MapPath> parseLineInfo(String infoJson, String format) {
		List<MapPath> list = GsonUtils.jsonToList(infoJson, MapPath.class);
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		try {
			MapPathUtil.parseDateStr(list, sdf);
		} catch (ParseException e) {
			// Any unparsable datetime discards the whole track; the null list then yields an empty
			// result.
			list = null;
		}
		MapPathUtil.sortMapPathByTime(list);
		List<MapPath> mapPathList = new ArrayList<>();
		if (list == null)
			return mapPathList;
		for (MapPath mapPath : list) {
			// points with a zero coordinate are treated as missing
			if (mapPath.getLatitude() == 0.0 || mapPath.getLongitude() == 0.0)
				continue;
			mapPathList.add(mapPath);
		}
		return mapPathList;
	}
}
