package com.prinodex.app.frame.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prinodex.app.frame.map.model.MapPath;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapToolTest {
    private static String point(double lat, double lon, String time) {
        return "{\"latitude\":" + lat + ",\"longitude\":" + lon + ",\"datetime\":\"" + time + "\"}";
    }

    /** Times are read in the given format (not as text), sorted, equal times keep their order, zero points go. */
    @Test
    public void aTrackIsSortedByItsTimesInTheGivenFormat() {
        List<MapPath> track = MapTool.parseLineInfo("[" + point(1, 1, "2/1/2024 9:00") + ","
                + point(2, 2, "10/1/2024 8:00") + "," + point(0, 5, "1/1/2024 7:00") + ","
                + point(3, 3, "2/1/2024 9:00") + "," + point(4, 4, "1/1/2024 23:59") + "]", "d/M/yyyy H:mm");
        assertEquals(4, track.size());
        double[] order = {4, 1, 3, 2};
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], track.get(i).getLatitude(), 0);
        }
    }

    /** One time not in the format drops the whole track. */
    @Test
    public void aTimeNotInTheFormatDropsTheTrack() {
        List<MapPath> track = MapTool.parseLineInfo("[" + point(1, 1, "2024-01-01 09:00:00") + ","
                + point(2, 2, "01.01.2024 10:00") + "]", "yyyy-MM-dd HH:mm:ss");
        assertTrue(track.isEmpty());
    }
}
