package com.prinodex.app.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    private final AppDriver driver = new AppDriver();

    /** The push SDK's notification channel (null until the SDKs start). */
    public static Object pushChannel(MainApplication app) {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return notifications.getNotificationChannel("ali" + app.getPackageName());
    }

    /** Each start of the process: without consent nothing else starts, with it the saved login comes back too. */
    @Test
    public void startsItsServicesAndRestoresTheLoginOnlyAfterConsent() {
        MainApplication app = driver.app();
        AppConfig.getInstance().saveValue("login_status", "0");
        app.onCreate();
        assertFalse(app.isLoginStatus());
        assertNull(pushChannel(app));

        AppConfig.getInstance().agreePrivacy();
        app.onCreate();
        assertTrue(app.isLoginStatus());
        assertNotNull(pushChannel(app));
    }

    /** The version code is the package's, also when the version name is dotted. */
    @Test
    public void theVersionCodeIsThePackagesWhateverItsName() {
        MainApplication app = driver.app();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.1";
        app.onCreate();
        assertEquals(24, app.getVersionCode());
    }
}
