/*
 * Robolectric tests of the map and location bridge commands. Each test starts its own
 * CompanyServer and a MapDevice that opens a server page, then sends commands with d.js and waits
 * with phone.waitFor, which advances the clock half a second and feeds a GPS fix on every turn.
 * Answers reach the page as javascript:mobile.onNativeResult calls, read from d.answers or
 * d.lastLoaded. Uploads are checked through server.uploads(). The tests cover mapAndUpload,
 * trackOnMap, openMapWithMarks, setSmartConfig with a coord, and the getLocation variants.
 */
package com.prinodex.app.frame.map.gaode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;

import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.web.activity.PrinodexWebViewActivity;

import companyserver.CompanyServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
    private CompanyServer server;
    private MapDevice phone;
    /**
     * The phone's own driver, kept as a short alias.
     */
    private AppDriver d;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server, which tearDown stops.
        server = AppDriver.startServer();
        phone = new MapDevice(server);
        d = phone.d;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String text(int id) {
        return d.app().getString(id);
    }

    private void offline() {
        ConnectivityManager network = (ConnectivityManager) d.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, connectivity checks see the phone as offline.
        shadowOf(network).setActiveNetworkInfo(null);
    }

    /** The point the page got in mobile.onNativeResult("<callbackid>", {...}). */
    private JSONObject point(String loaded, String callbackId) throws Exception {
        // For callbackId "g1" the prefix is javascript:mobile.onNativeResult("g1", and the
        // substring drops it together with the last character, the closing parenthesis, leaving
        // only the JSON object. A null load fails with its value as the message.
        String start = "javascript:mobile.onNativeResult(\"" + callbackId + "\",";
        assertTrue(loaded, loaded != null && loaded.startsWith(start));
        return new JSONObject(loaded.substring(start.length(), loaded.length() - 1));
    }

    /** The pin's place is saved: the shot goes to the server and the page gets the place (no address offline). */
    @Test
    public void mapAndUploadAnswersThePlaceUnderThePinWithTheUploadedShot() throws Exception {
        d.js("[{\"mode\":\"mapAndUpload\",\"callbackid\":\"m1\",\"type\":\"visit\",\"title\":\"Here\"}]");
        // The save button only becomes visible once a fix has arrived, so the wait keeps feeding
        // GPS fixes until it does.
        phone.waitFor("a fix", () -> d.find("btn_right").getVisibility() == View.VISIBLE);
        d.tap("btn_right");
        // The shot is produced only after the display draws the screen.
        phone.draw();
        phone.waitFor("the answer", () -> !d.answers.isEmpty());

        String answer = d.answers.get(0);
        assertTrue(answer, answer.startsWith("javascript:mobile.onNativeResult(\"m1\","));
        // The callback id contains no comma, so the first comma marks the start of the JSON.
        JSONObject json = new JSONObject(answer.substring(answer.indexOf(',') + 1, answer.length() - 1));
        assertEquals("success", json.getString("result"));
        // No address is found for the pin, so placeinfo carries the app's string for that case.
        assertEquals(text(R.string.cannot_get_choose_address_info), json.getString("placeinfo"));
        // A tolerance of 0.01 allows for the map's own coordinates differing slightly from the raw
        // GPS fix.
        assertEquals(MapDevice.LAT, json.getDouble("latitude"), 0.01);
        assertEquals(MapDevice.LON, json.getDouble("longitude"), 0.01);
        assertTrue(json.getString("fileBase64").startsWith("data:image/png;base64,"));
        assertEquals(1, server.uploads().size());
        CompanyServer.Upload upload = server.uploads().get(0);
        assertEquals("visit", upload.type);
        assertEquals(json.getString("mediaid"), upload.mediaId);
        // The stored file is named "<attachid>_<uploaded name>", and location points at it under
        // /files/ on the server.
        assertEquals(json.getString("attachid") + "_" + upload.fileName, upload.file.getName());
        assertEquals("http://localhost:" + server.port() + "/files/" + upload.file.getName(), json.getString("location"));
    }

    /** The place under the pin was named, then the person pans on and saves: the new point goes up, once. */
    @Test
    public void aSaveAfterPanningOnSendsThePointUnderThePinOnce() throws Exception {
        d.js("[{\"mode\":\"mapAndUpload\",\"callbackid\":\"m2\",\"type\":\"visit\"}]");
        phone.waitFor("a fix", () -> d.find("btn_right").getVisibility() == View.VISIBLE);
        RegeocodeAddress named = new RegeocodeAddress();
        named.setFormatAddress("West Lake");
        MapActivity screen = (MapActivity) d.top();
        // The geocoder callback is called directly with a named place and result code 1000, so
        // that this place counts as already named.
        screen.onRegeocodeSearched(new RegeocodeResult(null, named), 1000);
        screen.onCameraChange(phone.map().getCameraPosition()); // the map reports each step of a move
        // Two moves end at 30.27, 120.17, and the saved point must be that last one, not the named
        // place.
        phone.map().moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(30.26, 120.16)));
        phone.map().moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(30.27, 120.17)));
        d.settle();
        d.tap("btn_right");
        phone.draw();
        phone.waitFor("the answer", () -> !d.answers.isEmpty());
        JSONObject json = point(d.answers.get(0), "m2");
        // The extra 2000 ms gives a second upload time to arrive, so the count of one really shows
        // the point went up once.
        d.settle(2000);
        assertEquals(30.27, json.getDouble("latitude"), 0.001);
        assertEquals(120.17, json.getDouble("longitude"), 0.001);
        assertEquals(1, server.uploads().size());
    }

    /** The track runs from the earliest to the latest point in the page's date format, fitted to the screen. */
    @Test
    public void trackOnMapMarksStartAndEndByTimeAndFitsTheTrack() {
        // The points are sent out of time order in the "dd.MM.yyyy HH:mm" format: 08:00 (30.1,
        // 120.0) is the start and 10:00 (30.3, 120.2) is the end. The array is a JSON string
        // inside JSON, so its quotes are escaped twice.
        d.js("[{\"mode\":\"trackOnMap\",\"dateType\":\"dd.MM.yyyy HH:mm\",\"array\":\"["
                + "{\\\"latitude\\\":30.3,\\\"longitude\\\":120.2,\\\"datetime\\\":\\\"01.02.2024 10:00\\\"},"
                + "{\\\"latitude\\\":30.1,\\\"longitude\\\":120.0,\\\"datetime\\\":\\\"01.02.2024 08:00\\\"},"
                + "{\\\"latitude\\\":30.2,\\\"longitude\\\":120.3,\\\"datetime\\\":\\\"01.02.2024 09:00\\\"}]\"}]");
        d.waitForScreen(PolylineActivity.class);
        phone.draw();
        // Fitting centres the camera on the track's bounds: latitudes 30.1 to 30.3 give 30.2, and
        // longitudes 120.0 to 120.3 give 120.15.
        phone.waitFor("the track fitted", () -> Math.abs(phone.map().getCameraPosition().target.latitude - 30.2) < 0.01);

        assertEquals(120.15, phone.map().getCameraPosition().target.longitude, 0.01);
        List<Marker> marks = phone.map().getMapScreenMarkers();
        // Only the start and the end are marked; the 09:00 point in between gets no marker.
        assertEquals(2, marks.size());
        assertEquals(new LatLng(30.1, 120.0), marks.get(0).getPosition());
        assertEquals(new LatLng(30.3, 120.2), marks.get(1).getPosition());
    }

    /** A marker per item; the window of one is shown from the location button and opens its page. */
    @Test
    public void openMapWithMarksShowsEachMarkAndItsWindowOpensItsUrl() {
        String url = "http://localhost:" + server.port() + "/mobile/a.html";
        // Latitudes and longitudes arrive as strings. Only the first item has content and a url.
        d.js("[{\"mode\":\"openMapWithMarks\",\"data\":\"["
                + "{\\\"latitude\\\":\\\"30.3\\\",\\\"longitude\\\":\\\"120.2\\\",\\\"title\\\":\\\"Gate\\\",\\\"content\\\":\\\"North\\\",\\\"urlString\\\":\\\"" + url + "\\\"},"
                + "{\\\"latitude\\\":\\\"30.1\\\",\\\"longitude\\\":\\\"120.0\\\",\\\"title\\\":\\\"Yard\\\"}]\"}]");
        d.waitForScreen(AMapMarkInfoActivity.class);
        phone.draw();
        // The count label reads "2 " followed by the marks string, one for each item.
        phone.waitFor("the marks", () -> d.find("2 " + text(R.string.marks)) != null);
        // The location button shows the first item's window, whose content is "North".
        d.tap("btn_location");
        phone.waitFor("the window", () -> d.find("North") != null);
        assertTrue(d.describe(), d.find("Gate") != null);

        phone.touch(d.find("Gate"));
        // The first page opened by MapDevice is also a PrinodexWebViewActivity, so a stack of
        // three tells the newly opened page apart from it.
        phone.waitFor("the page", () -> d.top() instanceof PrinodexWebViewActivity && d.stack.size() == 3);
        assertEquals(url, d.top().getIntent().getStringExtra("url"));
    }

    /** A config code with a coord shows that one place, titled as the photo's place; unreadable marks show none. */
    @Test
    public void aCoordShowsOnePlaceAndUnreadableMarksShowNone() {
        // The coord is read as latitude, then longitude.
        d.js("[{\"mode\":\"setSmartConfig\",\"data\":\"{\\\"coord\\\":\\\"30.25,120.15\\\"}\"}]");
        d.waitForScreen(AMapMarkInfoActivity.class);
        phone.draw();
        phone.waitFor("the place", () -> d.find(text(R.string.take_photo_place)) != null);
        assertEquals(new LatLng(30.25, 120.15), phone.map().getMapScreenMarkers().get(0).getPosition());
        // Tapping "left" closes the map screen before the next command is sent.
        d.tap("left");

        // The data is broken JSON, so no mark can be read from it.
        d.js("[{\"mode\":\"openMapWithMarks\",\"data\":\"[{latitude:\"}]");
        d.waitForScreen(AMapMarkInfoActivity.class);
        phone.draw();
        phone.waitFor("the refusal", () -> text(R.string.insufficient_data_to_display_mark).equals(d.lastToast()));
        assertEquals(0, phone.map().getMapScreenMarkers().size());
    }

    /** In the background AMap locates the phone (its GPS fix, in AMap's coordinates) and the page gets the point. */
    @Test
    public void getLocationInTheBackgroundAnswersAMapsFix() throws Exception {
        d.js("[{\"mode\":\"getLocation\",\"callbackid\":\"g1\",\"isBackground\":true}]");
        phone.waitFor("the answer", () -> d.lastLoaded().contains("\"g1\""));
        JSONObject point = point(d.lastLoaded(), "g1");
        assertEquals(MapDevice.LAT, point.getDouble("latitude"), 0.01);
        assertEquals(MapDevice.LON, point.getDouble("longitude"), 0.01);
        // The answered point is close to the fix but not equal to it. An exact match would mean
        // the raw GPS fix was returned instead of AMap's converted point.
        assertTrue(point.getDouble("latitude") != MapDevice.LAT);
    }

    /** Offline with the GPS on, the GPS's own fix is answered. */
    @Test
    public void getLocationOfflineAnswersTheGpsFix() throws Exception {
        offline();
        d.js("[{\"mode\":\"getLocation\",\"callbackid\":\"g2\",\"isBackground\":true}]");
        phone.waitFor("the answer", () -> d.lastLoaded().contains("\"g2\""));
        JSONObject point = point(d.lastLoaded(), "g2");
        // Offline, the GPS fix itself is answered, so the match is exact with no tolerance.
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
        // Confirms the point under the pin with the button's R.string.sure text.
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
        // Without isBackground, the command is refused with the invalid-parameter toast.
        d.js("[{\"mode\":\"getLocation\",\"callbackid\":\"g4\"}]");
        assertEquals(d.app().getString(R.string.invalid_param), d.lastToast());

        offline();
        // Offline with the GPS switched off, neither AMap nor the GPS can give a location.
        shadowOf((LocationManager) d.app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        d.js("[{\"mode\":\"getLocation\",\"callbackid\":\"g5\",\"isBackground\":true}]");
        assertEquals(d.app().getString(R.string.please_open_gps), d.lastToast());
        // lastLoaded is unchanged, so neither refused command loaded a callback into the page.
        assertEquals(before, d.lastLoaded());
    }
}
