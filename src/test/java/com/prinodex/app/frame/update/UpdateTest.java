/*
 * Tests the update flow against a local server whose packages folder holds app-N.apk and w3-V.zip
 * files. It covers the check at launch, from the page's update command and from the settings row,
 * an app's download and install intent, a web package's unpacking and the app's restart, and the
 * counting of failed downloads. serve builds the server folder and points the app at it, put adds
 * packages at any time, and closeAll clears the screens so launch can run again within one test.
 * After each test the error mark, the debug mode and the web root are reset.
 */
package com.prinodex.app.frame.update;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.begin.CompanyActivity;
import com.prinodex.app.frame.begin.LoginWebViewActivity;
import com.prinodex.app.frame.begin.SplashActivityTest;
import com.prinodex.app.frame.index.PrinodexTabMainActivity;
import com.prinodex.app.frame.update.action.MyAssetManager;
import com.prinodex.app.frame.update.model.ApkVersion;
import com.prinodex.app.frame.util.FileUtil;
import com.prinodex.app.frame.util.GsonUtils;

import companyserver.CompanyServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The update jobs: the check against the server's packages, then UpdateActivity's app and web package updates. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * The page command that asks for an update check, sent with js from the login page.
     */
    private static final String UPDATE_JS = "[{\"mode\":\"update\",\"callbackid\":\"u1\"}]";
    private final AppDriver driver = new AppDriver();
    private CompanyServer server;
    /**
     * The packages folder of the current server; put writes into it, so serve must run first.
     */
    private File packages;

    @After
    public void stop() throws Exception {
        closeAll();
        // A failed update's mark is kept in a static field: it would close the next test's splash.
        UpdateActivity.clearError();
        driver.app().setDebugMode(0);
        // The web root is a folder of the machine: leave the app's own pages there for the next test.
        MyAssetManager.getInstance().initialize(driver.app(), true);
        if (server != null) {
            server.stop();
        }
    }

    /** A server stand-in holding these packages (see put), the app's consent given and pointed at it. */
    private void serve(String... names) throws Exception {
        // A fresh folder per call, named by nanoTime, so packages from other tests or runs never
        // show up.
        File work = new File("target/test-server/" + System.nanoTime());
        packages = new File(work, "packages");
        packages.mkdirs();
        for (String name : names) {
            put(name);
        }
        // Port 0 is passed here; the tests read the port in use back from server.port().
        server = CompanyServer.start(0, work);
        driver.grantPermissions();
        driver.agreeAndPointAt(server);
        MyAssetManager.getInstance().initialize(driver.app(), true);
    }

    /** Puts app-N.apk, or w3-V.zip holding mobile/index.html, into the server's packages. */
    private File put(String name) throws Exception {
        File file = new File(packages, name);
        // The name decides the content. A .zip gets one entry, mobile/index.html, holding "web "
        // plus the name, and anything else gets the bytes "apk " plus the name; for example,
        // w3-2.0.zip unpacks to "web w3-2.0.zip", which later assertions read back.
        if (name.endsWith(".zip")) {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
                zip.putNextEntry(new ZipEntry("mobile/index.html"));
                zip.write(("web " + name).getBytes());
                zip.closeEntry();
            }
        } else {
            Files.write(file.toPath(), ("apk " + name).getBytes());
        }
        return file;
    }

    /** Closes every screen; the driver would start again what was started before, were that left recorded. */
    private void closeAll() {
        shadowOf(driver.app()).clearNextStartedActivities();
        driver.app().finishAllActivity();
        driver.settle(100);
    }

    private static String webRoot() {
        return MyAssetManager.getInstance().getWebRootUri().substring("file://".length());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private ApkVersion offered(UpdateActivity screen) {
        // The offered version arrives as JSON in the ver extra and is parsed back into an
        // ApkVersion.
        return GsonUtils.jsonToEntity(screen.getIntent().getStringExtra("ver"), ApkVersion.class);
    }

    private Intent installer() {
        // Waits until an external intent has been recorded and takes the first one, the install
        // request.
        driver.waitFor("the installer", () -> !driver.external.isEmpty());
        return driver.external.get(0);
    }

    @Test
    public void splashOffersNewerAppThatIsDownloadedAndInstalled() throws Exception {
        serve("app-25.apk");
        driver.launch();
        UpdateActivity screen = driver.waitForScreen(UpdateActivity.class);
        // The default here is true, so a false value proves the extra was set for an app update.
        assertFalse(screen.getIntent().getBooleanExtra("isW3", true));
        assertTrue(driver.describe(), driver.describe().contains("New app version 25"));

        driver.tap("update_btn");
        Intent install = installer();
        // The install intent views the file through the app's fileprovider with read permission
        // granted, and its last path segment names the file in the download folder.
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(driver.app().getPackageName() + ".fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File apk = new File(FileUtil.getDownloadFileDir(), install.getData().getLastPathSegment());
        // The downloaded file matches the server's package byte for byte, and the screen then
        // shows 100% and the install button.
        assertArrayEquals(Files.readAllBytes(new File(packages, "app-25.apk").toPath()), Files.readAllBytes(apk.toPath()));
        assertTrue(driver.describe(), driver.describe().contains("100%"));
        assertEquals(View.VISIBLE, driver.find("install").getVisibility());
    }

    @Test
    public void splashOffersNewerAppWhenTheCheckNamesNoWebPackage() throws Exception {
        serve();
        // The check path in the server's config.json is replaced by a static file that names only
        // an app, so version 25 must be offered with no web package in the answer.
        File work = packages.getParentFile();
        String config = new String(Files.readAllBytes(new File(CompanyServer.DATA_DIR, "config.json").toPath()), UTF_8);
        Files.write(new File(work, "config.json").toPath(), config.replace("/mobile/apk/checkupdate", "/files/update.json?v=1").getBytes(UTF_8));
        new File(work, "files").mkdirs();
        Files.write(new File(work, "files/update.json").toPath(),
                "[{\"android\":{\"app\":{\"version\":\"25\",\"url\":\"/x.apk\",\"message\":\"\"}}}]".getBytes(UTF_8));
        driver.launch();
        assertEquals("25", offered(driver.waitForScreen(UpdateActivity.class)).getVersion());
    }

    @Test
    public void newerWebPackageAfterConfigChangeIsUnpackedAndAppRestarts() throws Exception {
        serve("w3-2.0.zip");
        driver.launch();
        // UpdateSmartConfig saw a changed config and found the newer web package; after it is
        // applied the app starts over and goes on to the login page.
        driver.waitFor("the web package", () -> "2.0".equals(driver.app().getW3LocalVersion()));
        driver.waitForScreen(LoginWebViewActivity.class);
        assertEquals("web w3-2.0.zip", read(new File(webRoot(), "mobile/index.html")));
        // After the restart, only the login screen is left on the stack.
        assertEquals(1, driver.stack.size());
    }

    @Test
    public void webPackageThatCannotBeUnpackedIsAFailedUpdate() throws Exception {
        serve("w3-2.0.zip");
        // The name still says version 2.0, but the bytes are not a zip, so unpacking fails: the
        // error count reaches 1, the failure toast shows and the web version stays 1.0.
        Files.write(new File(packages, "w3-2.0.zip").toPath(), "not a zip".getBytes());
        driver.launch();
        driver.waitFor("the failure counted", () -> "1".equals(AppConfig.getInstance().getValue("update_error_count", "0")));
        assertEquals("下载失败", driver.lastToast());
        assertEquals("1.0", driver.app().getW3LocalVersion());
    }

    @Test
    public void webPagesThatFailToCopyAreCopiedOnTheNextStart() {
        File page = new File(webRoot(), "mobile/index.html");
        page.mkdirs(); // a folder where the page goes: its copy fails
        // The first initialize meets the folder where the page belongs; the second, with false,
        // must still leave a page file there.
        MyAssetManager.getInstance().initialize(driver.app(), true);
        MyAssetManager.getInstance().initialize(driver.app(), false);
        assertTrue(page.isFile());
    }

    @Test
    public void updateCommandOnTheLoginPageOffersNewerApp() throws Exception {
        serve();
        driver.launch();
        driver.waitForScreen(LoginWebViewActivity.class);
        // The package is added after the launch check, so only the page's update command can find
        // it, and its url is relative, under /mobile/apk/packages.
        put("app-25.apk");
        driver.js(UPDATE_JS);
        UpdateActivity screen = driver.waitForScreen(UpdateActivity.class);
        assertEquals("25", offered(screen).getVersion());
        assertEquals("/mobile/apk/packages/app-25.apk", offered(screen).getUrl());
    }

    @Test
    public void settingsCheckUpdateTellsNoUpdateThenOffersNewerApp() throws Exception {
        serve();
        driver.app().saveLoginInformation("alice", "Alice");
        driver.launch();
        driver.waitForScreen(PrinodexTabMainActivity.class);
        driver.tap("Settings");
        driver.tap("ll_updateinfo");
        // The first check finds nothing; once app-25 is added, the same row opens the update
        // screen.
        driver.waitFor("no update", () -> "已是最新版本".equals(((TextView) driver.find("tv_versionInfo")).getText().toString()));
        put("app-25.apk");
        driver.tap("ll_updateinfo");
        assertEquals("25", offered(driver.waitForScreen(UpdateActivity.class)).getVersion());
    }

    @Test
    public void debugMode2AsksServerToRebuildWebPackageFirst() throws Exception {
        serve("w3-1.0.zip");
        driver.app().setDebugMode(2);
        driver.app().saveLoginInformation("alice", "Alice");
        driver.launch();
        driver.waitForScreen(PrinodexTabMainActivity.class);
        driver.tap("Settings");
        // The server's web source changes; its package keeps version 1.0 when rebuilt.
        File source = new File(packages.getParentFile(), "w3src/mobile/rebuilt.txt");
        source.getParentFile().mkdirs();
        Files.write(source.toPath(), "rebuilt".getBytes());
        // Dating the package an hour ahead, 3600000 ms, makes it later than the changed source
        // file.
        new File(packages, "w3-1.0.zip").setLastModified(System.currentTimeMillis() + 3600000);
        File unpacked = new File(webRoot(), "mobile/rebuilt.txt");
        // Deleting any earlier unpacked copy makes its reappearance proof of a new unpack.
        unpacked.delete();
        driver.tap("ll_updateinfo");
        // Same version, yet the package is fetched again, as the server rebuilt it first.
        driver.waitFor("the rebuilt package", unpacked::exists);
        assertEquals("rebuilt", read(unpacked));
        assertEquals("1.0", driver.app().getW3LocalVersion());
        driver.waitForScreen(PrinodexTabMainActivity.class);
    }

    @Test
    public void failedDownloadsAreCountedAndTheThirdOffersToScanNewServerCode() throws Exception {
        serve();
        driver.launch();
        driver.waitForScreen(LoginWebViewActivity.class);
        // Each of three rounds puts the apk back, opens the update screen from the page and
        // deletes the apk before the download, so the download fails. Rounds 1 and 2 wait for the
        // count to reach 1 and then 2 and for the return to login, and the third round is checked
        // after the loop.
        for (int failure = 1; failure <= 3; failure++) {
            File apk = put("app-25.apk");
            driver.js(UPDATE_JS);
            driver.waitForScreen(UpdateActivity.class);
            apk.delete();
            driver.tap("update_btn");
            if (failure < 3) {
                // The loop variable changes, so the lambda needs an effectively final copy.
                int count = failure;
                driver.waitFor("the failure counted", () -> String.valueOf(count).equals(
                        AppConfig.getInstance().getValue("update_error_count", "0")));
                driver.waitForScreen(LoginWebViewActivity.class);
            }
        }
        assertEquals("下载失败", driver.lastToast());
        // After the third failure a dialog with this text appears, and confirming it opens the
        // company screen.
        driver.waitFor("the offer to scan", () -> driver.find("更新多次失败，是否重新扫码配置？") != null);
        driver.tap("确定");
        driver.waitForScreen(CompanyActivity.class);
    }

    @Test
    public void olderOrSameVersionsLetTheAppGoOnAndNewerAppComesBeforeNewerWebPackage() throws Exception {
        serve("app-23.apk", "w3-0.5.zip");
        driver.launch();
        driver.waitForScreen(LoginWebViewActivity.class);
        put("app-24.apk");
        put("w3-1.0.zip");
        // Neither app-24 nor w3-1.0 is newer than what is installed, so the relaunch still reaches
        // login with web version 1.0.
        closeAll();
        driver.launch();
        driver.waitForScreen(LoginWebViewActivity.class);
        assertEquals("1.0", driver.app().getW3LocalVersion());

        // When both a newer app and a newer web package exist, the app update is offered first,
        // with isW3 false.
        put("app-25.apk");
        put("w3-2.0.zip");
        closeAll();
        driver.launch();
        UpdateActivity screen = driver.waitForScreen(UpdateActivity.class);
        assertFalse(screen.getIntent().getBooleanExtra("isW3", true));
        assertEquals("25", offered(screen).getVersion());
    }

    @Test
    public void absolutePackageUrlIsUsedAsItIsAndRelativeOneGoesToTheConfiguredServer() throws Exception {
        serve("app-24.apk");
        driver.launch();
        driver.waitForScreen(LoginWebViewActivity.class);
        // The configured port is set to a closed one, so only a download from the absolute URL,
        // which carries the live server's port, can succeed.
        AppConfig.getInstance().setConfig(AppConfig.PROP_PORT, String.valueOf(SplashActivityTest.closedPort()));
        ApkVersion ver = new ApkVersion();
        ver.setUrl("http://localhost:" + server.port() + "/mobile/apk/packages/app-24.apk");
        UpdateActivity.start(ver, false);
        driver.waitForScreen(UpdateActivity.class);
        driver.tap("update_btn");
        assertEquals("apk app-24.apk", read(new File(FileUtil.getDownloadFileDir(), installer().getData().getLastPathSegment())));

        driver.top().finish();
        driver.waitForScreen(LoginWebViewActivity.class);
        // The relative URL goes to the configured, closed port, so this download fails: the count
        // reaches 1, and no second install intent is recorded.
        ver.setUrl("/mobile/apk/packages/app-24.apk");
        UpdateActivity.start(ver, false);
        driver.waitForScreen(UpdateActivity.class);
        driver.tap("update_btn");
        driver.waitFor("the failure counted", () -> "1".equals(AppConfig.getInstance().getValue("update_error_count", "0")));
        assertEquals(1, driver.external.size());
    }
}
