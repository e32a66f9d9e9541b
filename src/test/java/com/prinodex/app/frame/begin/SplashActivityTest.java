/*
 * Robolectric tests of the app's start. A launch from the launcher shows the splash and copies the
 * web pages into the web root. It then fetches a smartconfig from a local CompanyServer and ends
 * on the login web page, or on the CompanyActivity server code screen when no login page is
 * configured. Each test builds its own server, points the app at it through AppDriver and waits
 * for a screen. The server field is shared with the @After method, which stops whichever server
 * the test left there. The last test serves a zipped web package to check that version 1.10
 * replaces 1.9.
 */
package com.prinodex.app.frame.begin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.LoginSteps;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.update.action.MyAssetManager;

import companyserver.CompanyServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * JUnit makes a fresh instance for each test, so each test gets its own driver and no driver
     * state carries over.
     */
    private final AppDriver driver = new AppDriver();
    /**
     * Stays null in a test that fails before starting a server, which is why stopServer checks it.
     */
    private CompanyServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** A port on this machine where nothing listens. */
    public static int closedPort() throws Exception {
        // Port 0 makes the system pick a free port; the socket closes when the try block ends, so
        // a connection to the returned port is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private Activity startFromLauncher() {
        // The launcher intent for the app's own package, so the start goes through the activity
        // the manifest marks as the launcher.
        Intent launcher = driver.app().getPackageManager().getLaunchIntentForPackage(driver.app().getPackageName());
        return driver.start(launcher, -1);
    }

    @Test
    public void startCopiesTheWebPagesAndGoesThroughSmartconfigToTheLoginPage() throws Exception {
        // The app is pointed at the server before the launch, so the start's smartconfig request
        // reaches this server.
        server = AppDriver.startServer();
        driver.agreeAndPointAt(server);
        Activity splash = startFromLauncher();
        assertEquals("V24.0", ((TextView) splash.findViewById(R.id.version_name)).getText().toString());

        // Waiting for the login screen also waits out the page copy and the smartconfig, so the
        // checks below see their results.
        driver.waitForScreen(LoginWebViewActivity.class);
        assertTrue(new File(MyAssetManager.getInstance().getWebRootAbsolutePath(), "mobile/index.html").isFile());
        AppConfig config = AppConfig.getInstance();
        assertEquals("/mobile/apk/checkupdate", config.getConfig("checkUpdate_url"));
        assertEquals("companyapp", config.getAppId());
        assertTrue(config.getConfig("tabs").contains("/mobile/work.html"));
        // The login URL is built from this server's own port, so it can only have come from this
        // run.
        assertEquals("http://localhost:" + server.port() + "/mobile/login.html", driver.lastLoaded());
    }

    /** A start whose smartconfig fails goes on with what it has: no login page configured, so the server code screen. */
    @Test
    public void startGoesOnWhenSmartconfigFails() throws Exception {
        // With no server yet, privacy is agreed and host and port are set by hand, the port being
        // one where nothing listens, so the smartconfig request fails.
        AppConfig.getInstance().agreePrivacy();
        driver.app().initApp();
        AppConfig.getInstance().setConfig(AppConfig.PROP_HOST, "localhost");
        AppConfig.getInstance().setConfig(AppConfig.PROP_PORT, String.valueOf(closedPort()));
        driver.launch();
        driver.waitForScreen(CompanyActivity.class);

        // A second launch against a reachable server built by LoginSteps.server must also end on
        // the server code screen, with the tabs config empty.
        server = LoginSteps.server("\"enterprise\"", "\"community\"");
        driver.agreeAndPointAt(server);
        driver.launch();
        driver.waitForScreen(CompanyActivity.class);
        assertEquals("", AppConfig.getInstance().getConfig("tabs"));
    }

    /** So does one that holds no config: another action, a page to open or a place to show. */
    @Test
    public void startGoesOnWhenSmartconfigHoldsNoConfig() throws Exception {
        for (String answer : new String[]{"\"action\": \"other\"", "\"action\": \"openurl\"",
                "\"coord\": \"30.27,120.15\", \"action\": \"smartconfig\""}) {
            server = LoginSteps.server("\"action\": \"smartconfig\"", answer);
            driver.agreeAndPointAt(server);
            // Finishing every activity before relaunching keeps the previous round's screen from
            // satisfying the wait.
            driver.app().finishAllActivity();
            driver.launch();
            driver.waitForScreen(CompanyActivity.class);
            // Each round stops its own server; the field keeps the last one, which @After stops
            // again.
            server.stop();
        }
    }

    /** Web package 1.10 is newer than 1.9: offered by the check after a config change, and by the splash's own before any login page. */
    @Test
    public void webPackageVersionsCompareByTheirParts() throws Exception {
        // A nanosecond-stamped directory keeps packages served in earlier runs out of this one.
        File work = new File("target/test-server/" + System.nanoTime());
        new File(work, "packages").mkdirs();
        // The package holds a single empty mobile/index.html entry and is named w3-1.10.zip.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(work, "packages/w3-1.10.zip")))) {
            zip.putNextEntry(new ZipEntry("mobile/index.html"));
            zip.closeEntry();
        }
        server = CompanyServer.start(0, work);
        driver.grantPermissions();
        driver.agreeAndPointAt(server);
        // 1.9 is older than 1.10 only when the parts are compared as numbers (9 < 10); compared as
        // plain strings, "1.9" sorts after "1.10" and no update would be taken.
        driver.app().setW3LocalVersion("1.9");
        driver.launch();
        driver.waitFor("the web package", () -> "1.10".equals(driver.app().getW3LocalVersion()));
        driver.waitForScreen(LoginWebViewActivity.class);
        // Clears the recorded started intents and finishes all activities, so the second start
        // inherits nothing from the first.
        shadowOf(driver.app()).clearNextStartedActivities();
        driver.app().finishAllActivity();
        driver.settle(100);
        driver.app().setW3LocalVersion("1.9");
        startFromLauncher();
        driver.waitFor("the web package", () -> {
            boolean updated = "1.10".equals(driver.app().getW3LocalVersion());
            // Checked on every poll: until the package reaches 1.10, no login web page may be on
            // the activity stack.
            assertTrue("a login page before the web package", updated
                    || driver.app().getActivityStack().stream().noneMatch(LoginWebViewActivity.class::isInstance));
            return updated;
        });
    }
}
