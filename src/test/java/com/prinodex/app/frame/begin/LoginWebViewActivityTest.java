/*
 * Checks the web login page's path into the app. signIn plays the page's script: registerUser, a
 * check of its 'success' answer, then signonSuccess, then the main tabs screen. The test applies a
 * running server, sees its login page load, signs in, and reads back the stored login fields, the
 * application's state and the headers sent with a link loaded from the main screen.
 */
package com.prinodex.app.frame.begin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.index.PrinodexTabMainActivity;

import companyserver.CompanyServer;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginWebViewActivityTest {
    private final AppDriver driver = new AppDriver();
    private CompanyServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** The login page's script: registerUser with the person's id, then signonSuccess once it got 'success'. */
    public static void signIn(AppDriver driver, String loginId) {
        driver.waitForScreen(LoginWebViewActivity.class);
        // imaccount is sent empty, yet the test below expects im_account to come out as the login
        // id.
        driver.js("[{\"mode\":\"registerUser\",\"callbackid\":\"reg\",\"loginid\":\"" + loginId + "\",\"pwd\":\"pw\",\"name\":\""
                + loginId + " Name\",\"imaccount\":\"\",\"ticket\":\"t-" + loginId + "\",\"timestamp\":\"1700000000\",\"areacode\":\"86\"}]");
        // The answer is a javascript: URL calling onNativeResult with the callback id "reg" and
        // 'success'.
        assertEquals("javascript:mobile.onNativeResult('reg','success')", driver.lastLoaded());
        driver.js("[{\"mode\":\"signonSuccess\",\"callbackid\":\"on\"}]");
        driver.waitForScreen(PrinodexTabMainActivity.class);
    }

    @Test
    public void loginPageRegistersThePersonAndOpensTheMainScreen() throws Exception {
        server = AppDriver.startServer();
        driver.agreeAndPointAt(server);
        driver.launch();
        driver.waitForScreen(LoginWebViewActivity.class);
        String host = "http://localhost:" + server.port();
        // The first page loaded is the server's login.html, and the app is not yet logged in.
        assertEquals(host + "/mobile/login.html", driver.lastLoaded());
        assertFalse(driver.app().isLoginStatus());

        signIn(driver, "alice");

        AppConfig config = AppConfig.getInstance();
        assertEquals("alice", config.getValue("login_loginid", ""));
        assertEquals("alice Name", config.getValue("login_username", ""));
        assertEquals("alice", config.getValue("im_account", ""));
        // login_status holds "0" once signed in, the same value isLoginStatus reads as logged in.
        assertEquals("0", config.getValue("login_status", ""));
        // Area code and ticket come from the registerUser fields "86" and "t-" plus the login id.
        assertEquals("86", driver.app().getArea());
        assertEquals("t-alice", driver.app().getTicket());
        assertTrue(driver.app().isLoginStatus());
        // The main screen is started with comeWhere set to "login".
        assertEquals("login", driver.top().getIntent().getStringExtra("comeWhere"));
        // A link tapped in a page of the main screen loads signed with the login's timestamp and id.
        WebView page = driver.webView();
        // Calling shouldOverrideUrlLoading directly stands for a tapped link, and the client loads
        // the URL itself.
        page.getWebViewClient().shouldOverrideUrlLoading(page, host + "/mobile/work.html");
        assertEquals(host + "/mobile/work.html", driver.lastLoaded());
        Map<String, String> headers = shadowOf(page).getLastAdditionalHttpHeaders();
        // The timestamp is the one from registerUser, userid is the login id, and type is always
        // "WYH" here.
        assertEquals("1700000000", headers.get("timestamp"));
        assertEquals("alice", headers.get("userid"));
        assertEquals("WYH", headers.get("type"));
    }
}
