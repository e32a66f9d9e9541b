package com.prinodex.app.frame.map.gaode;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.audio.MediaDevice;
import com.prinodex.app.frame.web.activity.PrinodexWebViewActivity;

import companyserver.CompanyServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowSystemClock;

/**
 * Plays the phone for the map and location tests: a web page with the bridge open on the server, the
 * device's clock running, its GPS at one place, its display drawing and a finger on the screen.
 */
public class MapDevice {
    public static final double LAT = 30.25;
    public static final double LON = 120.15;
    public final AppDriver d = new AppDriver();
    public final LocationManager gps;

    /** Consent given, the server applied, permissions allowed, GPS on, and a page of the server open. */
    public MapDevice(CompanyServer server) throws Exception {
        d.agreeAndPointAt(server);
        d.grantPermissions();
        gps = (LocationManager) d.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Intent page = new Intent(d.app(), PrinodexWebViewActivity.class);
        page.putExtra("url", "http://localhost:" + server.port() + "/mobile/index.html");
        d.start(page, -1);
        d.settle();
    }

    /** Runs the app, the clock going on half a second a turn and the GPS reporting, until the condition holds. */
    public void waitFor(String what, BooleanSupplier condition) {
        d.waitFor(what, () -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(LAT);
            fix.setLongitude(LON);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(gps).simulateLocation(fix);
            return condition.getAsBoolean();
        });
    }

    /** The display draws the current screen once (what a map's invalidate waits for). */
    public void draw() {
        View screen = d.top().getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** A finger taps the screen in the middle of the view (the map sees the tap once it is not a double tap). */
    public void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View screen = d.top().getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The map of the current screen. */
    public AMap map() {
        return MediaDevice.find(d.top().getWindow().getDecorView(), MapView.class).getMap();
    }
}
