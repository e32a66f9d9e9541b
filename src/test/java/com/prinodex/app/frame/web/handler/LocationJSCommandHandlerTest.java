package com.prinodex.app.frame.web.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.map.gaode.LocationMapActivity;
import com.prinodex.app.frame.map.gaode.MapDevice;

import companyserver.CompanyServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationJSCommandHandlerTest {
    private CompanyServer server;
    private MapDevice phone;
    private AppDriver d;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        phone = new MapDevice(server);
        d = phone.d;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void offline() {
        ConnectivityManager network = (ConnectivityManager) d.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
    }

    /** The point the page got in mobile.onNativeResult("<callbackid>", {...}). */
    private JSONObject point(String loaded, String callbackId) throws Exception {
        String start = "javascript:mobile.onNativeResult(\"" + callbackId + "\",";
        assertTrue(loaded, loaded != null && loaded.startsWith(start));
        return new JSONObject(loaded.substring(start.length(), loaded.length() - 1));
    }

    /** In the background AMap locates the phone (its GPS fix, in AMap's coordinates) and the page gets the point. */
    @Test
    public void getLocationInTheBackgroundAnswersAMapsFix() throws Exception {
        d.js("[{\"mode\":\"getLocation\",\"callbackid\":\"g1\",\"isBackground\":true}]");
        phone.waitFor("the answer", () -> d.lastLoaded().contains("\"g1\""));
        JSONObject point = point(d.lastLoaded(), "g1");
        assertEquals(MapDevice.LAT, point.getDouble("latitude"), 0.01);
        assertEquals(MapDevice.LON, point.getDouble("longitude"), 0.01);
        assertTrue(point.getDouble("latitude") != MapDevice.LAT);
    }

    /** Offline with the GPS on, the GPS's own fix is answered. */
    @Test
    public void getLocationOfflineAnswersTheGpsFix() throws Exception {
        offline();
        d.js("[{\"mode\":\"getLocation\",\"callbackid\":\"g2\",\"isBackground\":true}]");
        phone.waitFor("the answer", () -> d.lastLoaded().contains("\"g2\""));
        JSONObject point = point(d.lastLoaded(), "g2");
        assertEquals(MapDevice.LAT, point.getDouble("latitude"), 0);
        assertEquals(MapDevice.LON, point.getDouble("longitude"), 0);
    }

    /** Not in the background, the person picks the point on the map screen, which opens where the phone is. */
    @Test
    public void getLocationOnTheMapAnswersThePointUnderThePin() throws Exception {
        d.js("[{\"mode\":\"getLocation\",\"callbackid\":\"g3\",\"isBackground\":false}]");
        d.waitForScreen(LocationMapActivity.class);
        phone.draw();
        phone.waitFor("the map on the phone", () ->
                Math.abs(phone.map().getCameraPosition().target.latitude - MapDevice.LAT) < 0.01);
        d.tap(d.app().getString(R.string.sure));
        phone.waitFor("the answer", () -> !d.answers.isEmpty());
        JSONObject point = point(d.answers.get(0), "g3");
        assertEquals(MapDevice.LAT, point.getDouble("latitude"), 0.01);
        assertEquals(MapDevice.LON, point.getDouble("longitude"), 0.01);
    }

    /** Offline with the GPS off, or without isBackground, the page is told so and gets no answer. */
    @Test
    public void getLocationRefusesWithoutGpsOfflineAndWithoutIsBackground() {
        String before = d.lastLoaded();
        d.js("[{\"mode\":\"getLocation\",\"callbackid\":\"g4\"}]");
        assertEquals(d.app().getString(R.string.invalid_param), d.lastToast());

        offline();
        shadowOf((LocationManager) d.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        d.js("[{\"mode\":\"getLocation\",\"callbackid\":\"g5\",\"isBackground\":true}]");
        assertEquals(d.app().getString(R.string.please_open_gps), d.lastToast());
        assertEquals(before, d.lastLoaded());
    }
}
