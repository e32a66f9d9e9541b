/*
 * Tests the settings fragment in two hosts: SettingActivity, opened directly or from the login
 * page's menu, and the Settings tab of the main tab screen. Each test starts one or two local
 * servers, points the app at one, signs in or not, and then drives rows such as about, more,
 * logout, app mode, update check, server editing and scanning. Scans go through CaptureActivity by
 * calling its onQRCodeRead callback with a chosen text: a plain link, a semicolon-separated server
 * code or a JSON smartconfig payload. The servers kept in the fields are stopped in @After.
 */
package com.prinodex.app.frame.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.LoginSteps;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.begin.LoginWebViewActivity;
import com.prinodex.app.frame.index.PrinodexMainActivity4SingleWeb;
import com.prinodex.app.frame.index.PrinodexTabMainActivity;
import com.prinodex.app.frame.scan.CaptureActivity;
import com.prinodex.app.frame.web.activity.PrinodexWebViewActivity;

import companyserver.CompanyServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabSettingsFragmentTest {
    private final AppDriver d = new AppDriver();
    private final AppConfig config = AppConfig.getInstance();
    private CompanyServer server, other;

    @After
    public void stop() {
        if (server != null) server.stop();
        if (other != null) other.stop();
    }

    /**
     * Pointed at the server stand-in (its login page reached when asked) and signed in, then
     * Settings opened as the page's jumpToSettings does.
     */
    private Activity openSettings(boolean loginPage) throws Exception {
        // The server is kept in the field so that @After stops it. loginPage true first launches
        // the app and waits for the login page, and only the logout test asks for it.
        server = AppDriver.startServer();
        d.agreeAndPointAt(server);
        if (loginPage) {
            d.launch();
            d.waitForScreen(LoginWebViewActivity.class);
        }
        d.app().saveLoginInformation("alice", "Alice");
        d.grantPermissions();
        d.addCamera();
        d.start(new Intent(d.app(), SettingActivity.class), 0);
        return d.settle();
    }

    private String text(String id) {
        return ((TextView) d.find(id)).getText().toString();
    }

    /**
     * Resolves a string resource against the app, so assertions compare with the text of the
     * current locale.
     */
    private String s(int id) {
        return d.app().getString(id);
    }

    /** Taps "scan", lets the camera read the text, and returns to the settings screen. */
    private Activity scan(String text) {
        d.tap("ll_scan2d");
        CaptureActivity capture = d.waitForScreen(CaptureActivity.class);
        // The default passed here is false, so the assertion also fails when the chooseImg extra
        // is missing.
        assertTrue(capture.getIntent().getBooleanExtra("chooseImg", false));
        // Feeds the text straight into the read callback with an empty point array, so no camera
        // frame is needed.
        capture.onQRCodeRead(text, new PointF[0]);
        // Waiting until the capture screen is no longer on top keeps the next step from acting on
        // it.
        d.waitFor("scan closed", () -> !(d.top() instanceof CaptureActivity));
        return d.settle();
    }

    /** Taps an entry of the title menu that is showing. */
    private void menu(String title) {
        // Takes the latest popup window the app showed, through its shadow, and finds the list by
        // id inside its content.
        ListView list = shadowOf(d.app()).getLatestPopupWindow().getContentView().findViewById(R.id.popupwindow);
        // Builds each row view from the adapter and clicks every row whose tv_name text equals
        // title; when no row matches, nothing is clicked and no error is raised here.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) item.findViewById(R.id.tv_name)).getText().toString())) {
                list.performItemClick(item, i, i);
            }
        }
        d.settle();
    }

    @Test
    public void settingsTabOpensAboutAndMoreAndTakesScannedConfig() throws Exception {
        d.grantPermissions();
        d.addCamera();
        // LoginSteps returns the server it started; it is kept in the field so @After stops it.
        server = LoginSteps.logIn(d, "alice");
        // the page asks for the settings screen
        d.js("[{\"mode\":\"jumpToSettings\",\"callbackid\":\"c3\"}]");
        d.waitForScreen(SettingActivity.class);
        d.tap("left");
        d.waitForScreen(PrinodexTabMainActivity.class);

        d.tap("Settings");
        assertEquals(d.app().getVersionName() + "." + d.app().getW3LocalVersion(), text("tv_versionCode"));
        d.tap("ll_about");
        d.waitForScreen(MoreAboutInfonActivity.class);
        d.tap("left");
        d.tap("ll_more");
        d.waitForScreen(MoreSettingActivity.class);
        d.tap("left");

        // in the tab the scanned config is applied in place
        scan("{\"action\":\"smartconfig\",\"args\":{\"target\":\"enterprise\",\"port\":\"8443\"}}");
        // In the tab the scan raises a confirmation about logging out; after sure, the port row
        // shows 8443 and the tab screen stays on top.
        assertNotNull(d.find(s(R.string.modify_config_will_log_out_sure)));
        d.tap(s(R.string.sure));
        assertEquals("8443", text("tv_port"));
        assertTrue(d.top() instanceof PrinodexTabMainActivity);
    }

    @Test
    public void loginMenuSettingsTakeScannedConfigThenLogin() throws Exception {
        server = AppDriver.startServer();
        d.agreeAndPointAt(server);
        d.grantPermissions();
        d.addCamera();
        d.launch();
        d.waitForScreen(LoginWebViewActivity.class);
        d.tap("right");
        menu(s(R.string.action_settings));
        d.waitForScreen(SettingActivity.class);
        assertEquals(View.GONE, d.find("ll_logout").getVisibility());
        scan("{\"action\":\"smartconfig\",\"args\":{\"target\":\"enterprise\",\"share_url\":\"/mobile/share.html\"}}");
        // From the login menu the scanned share_url is not stored until sure is tapped: it is
        // still empty here and is set only after the return to the login page.
        assertEquals("", config.getConfig("share_url"));
        d.tap(s(R.string.sure));
        d.waitForScreen(LoginWebViewActivity.class);
        assertEquals("/mobile/share.html", config.getConfig("share_url"));
        assertEquals(s(R.string.change_config_success_and_return_login), d.lastToast());
    }

    @Test
    public void logoutAsksThenGoesToLogin() throws Exception {
        openSettings(true);
        d.tap("ll_logout");
        d.tap(s(R.string.sure));
        d.waitForScreen(LoginWebViewActivity.class);
        assertFalse(d.app().isLoginStatus());
    }

    @Test
    public void scanOpensPageOrMovesToServerCode() throws Exception {
        openSettings(false);
        scan("https://docs.example/page");
        PrinodexWebViewActivity page = d.waitForScreen(PrinodexWebViewActivity.class);
        assertEquals("https://docs.example/page", page.getIntent().getStringExtra("url"));
        d.tap("left");

        other = AppDriver.startServer();
        // A server code has four semicolon-separated fields; with http, localhost and the second
        // server's port, the app moves to that server and reaches the tab screen.
        scan("skyNet;http;localhost;" + other.port());
        d.waitForScreen(PrinodexTabMainActivity.class);
        assertEquals(String.valueOf(other.port()), config.getConfig("port"));
    }

    @Test
    public void scanRefusesBadServerCodeAndForeignConfig() throws Exception {
        openSettings(false);
        String port = config.getConfig("port");
        // An ftp protocol field is refused with qrcode_error, and a smartconfig for another target
        // with config_type_error; the port is unchanged and no dialog stays open.
        scan("skyNet;ftp;localhost;21");
        assertEquals(s(R.string.qrcode_error), d.lastToast());
        scan("{\"action\":\"smartconfig\",\"args\":{\"target\":\"community\",\"port\":\"1\"}}");
        assertEquals(s(R.string.config_type_error), d.lastToast());
        assertEquals(port, config.getConfig("port"));
        assertTrue(d.dialogs().isEmpty());
    }

    @Test
    public void appModeSwitchesToOffline() throws Exception {
        openSettings(false);
        assertEquals("在线模式", text("tv_appmode"));
        // Confirming the app-mode change lands on the single-web main screen with offline mode
        // set.
        d.tap("ll_appmode");
        d.tap(s(R.string.sure));
        d.waitForScreen(PrinodexMainActivity4SingleWeb.class);
        assertTrue(config.isOffLineMode());
    }

    @Test
    public void turningTheScreenKeepsOneSettingsScreen() {
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().recreate().get();
        assertEquals(1, screen.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void updateCheckWithoutWebPackageVersionTellsNoUpdate() throws Exception {
        // A folder named by nanoTime keeps each run's server files apart.
        File work = new File("target/test-server/" + System.nanoTime());
        new File(work, "files").mkdirs();
        // The file offers the installed versionCode itself with an empty url and no web package
        // entry, so the row must show is_newest_version.
        Files.write(new File(work, "files/update.json").toPath(), ("[{\"android\":{\"app\":{\"version\":\""
                + d.app().getVersionCode() + "\",\"url\":\"\",\"message\":\"\"}}}]").getBytes());
        server = CompanyServer.start(0, work);
        d.agreeAndPointAt(server);
        // The relative checkUpdate_url points the check at the file written above on the
        // configured server.
        config.setConfig("checkUpdate_url", "/files/update.json");
        d.start(new Intent(d.app(), SettingActivity.class), 0);
        d.settle();
        d.tap("ll_updateinfo");
        d.waitFor("no update", () -> s(R.string.is_newest_version).equals(text("tv_versionInfo")));
    }

    @Test
    public void longPressOnTitleUnlocksServerEditing() throws Exception {
        openSettings(false);
        d.tap("ll_webip");
        // Before the long click, the web IP row opens no dialog.
        assertTrue(d.dialogs().isEmpty());
        d.find("title").performLongClick();
        assertEquals(View.VISIBLE, d.find("ll_webip").getVisibility());
        other = AppDriver.startServer();
        d.tap("ll_port");
        ((EditText) ((ViewGroup) d.dialogs().get(0).findViewById(android.R.id.custom)).getChildAt(0))
                .setText(String.valueOf(other.port()));
        d.tap(s(R.string.sure));
        assertEquals(String.valueOf(other.port()), text("tv_port"));
        // Leaving settings after a port change goes to login, with the new port stored and the
        // login status false.
        d.tap("left");
        d.waitForScreen(LoginWebViewActivity.class);
        assertEquals(String.valueOf(other.port()), config.getConfig("port"));
        assertFalse(d.app().isLoginStatus());
    }
}
