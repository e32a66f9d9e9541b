package com.prinodex.app.frame.web.upload;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.begin.LoginWebViewActivity;
import com.prinodex.app.frame.index.PrinodexTabMainActivity;

import companyserver.CompanyServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * What the photo, signature and upload tests share: Alice signed in on the main tabs of a company
 * server stand-in, the device's GPS, and the answers the page gets.
 */
public class MediaJobs {
    public static AppDriver signedIn(CompanyServer server) throws Exception {
        AppConfig.getInstance().reloadInfo();
        AppDriver d = new AppDriver();
        d.agreeAndPointAt(server);
        d.grantPermissions();
        d.addCamera();
        d.launch();
        d.waitForScreen(LoginWebViewActivity.class);
        d.js("[{\"mode\":\"registerUser\",\"callbackid\":\"r\",\"loginid\":\"alice\",\"pwd\":\"x\",\"name\":\"Alice\","
                + "\"imaccount\":\"alice\",\"ticket\":\"alice\",\"timestamp\":\"1\",\"areacode\":\"\"}]");
        d.js("[{\"mode\":\"signonSuccess\",\"callbackid\":\"s\"}]");
        d.waitForScreen(PrinodexTabMainActivity.class);
        return d;
    }

    /** Runs the app until done holds while the GPS reports a fix in Hangzhou each second of the device's clock. */
    public static void waitWithGps(AppDriver d, String what, BooleanSupplier done) {
        LocationManager manager = (LocationManager) d.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.25);
        fix.setLongitude(120.15);
        fix.setAccuracy(5);
        d.waitFor(what, () -> {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(fix);
            return done.getAsBoolean();
        });
    }

    /** The result the page got for the callback id, or null. */
    public static String answer(AppDriver d, String callbackId) {
        String start = "javascript:mobile.onNativeResult('" + callbackId + "',";
        for (String loaded : d.answers) {
            if (loaded != null && loaded.startsWith(start)) {
                return loaded.substring(start.length(), loaded.length() - 1);
            }
        }
        return null;
    }

    public static JSONObject answerJson(AppDriver d, String callbackId) throws Exception {
        return new JSONObject(answer(d, callbackId));
    }

    /** Calls the bridge and returns what the page got back at once. */
    public static String ask(AppDriver d, String json) {
        d.js(json);
        return d.lastLoaded();
    }
}
