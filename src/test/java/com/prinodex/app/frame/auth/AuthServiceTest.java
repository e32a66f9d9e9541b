/*
 * Checks that signing on gives the app a server-issued token and what is done with it. The first
 * test logs in, confirms exactly one stored Authority that the server accepts, follows the Work
 * tab's SSO URL to its redirect, then swaps in a stale token and waits for a resume to replace it.
 * The second test points the token request at a socket that never answers, closes the screen, and
 * lets the late answer run; it passes if nothing throws.
 */
package com.prinodex.app.frame.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.LoginSteps;
import com.prinodex.app.frame.badge.TabButtonGroup;
import com.prinodex.app.frame.util.GsonUtils;

import companyserver.CompanyServer;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The PageLog shadow lets the tests read, through PageLog.of, the URL a web tab was asked to load.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.PageLog.class)
public class AuthServiceTest {
    private final AppDriver driver = new AppDriver();
    /**
     * Stays null until a test logs in, which is why stopServer checks it before stopping.
     */
    private CompanyServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Asks AuthService whether this access token is accepted for app id companyapp at the
     * configured host.
     */
    private static boolean valid(Authority authority) {
        return AuthService.getInstance().checkToken(AppConfig.getHostContextPath(), "companyapp", authority.getAccessToken());
    }

    @Test
    public void webTabsSignOnThroughTheTokenAndTheTokenIsRenewedOnResume() throws Exception {
        // The login page is one of the app's own pages, so the server's web tabs are opened through SSO.
        server = LoginSteps.logIn(driver, "alice", "\"type\": \"http\"", "\"type\": \"assets\"");
        String host = "http://localhost:" + server.port();
        // Login must leave exactly one token row; a second row would mean a duplicate token was
        // saved.
        List<Authority> tokens = LitePal.findAll(Authority.class);
        assertEquals(1, tokens.size());
        assertTrue(valid(tokens.get(0)));

        driver.tap("Work");
        // String.valueOf turns a missing page log into "null", so the wait keeps polling instead
        // of throwing.
        driver.waitFor("the SSO page", () -> String.valueOf(AppDriver.PageLog.of(driver)).startsWith(host + "/bpm/rest/moauth/sso?appId=companyapp&token="));
        HttpURLConnection sso = (HttpURLConnection) new URL(AppDriver.PageLog.of(driver)).openConnection();
        // Redirects are turned off so the 302 and its Location header can be checked rather than
        // followed.
        sso.setInstanceFollowRedirects(false);
        assertEquals(302, sso.getResponseCode());
        assertEquals(host + "/mobile/work.html", sso.getHeaderField("Location"));

        // Every token is deleted and one stale token saved, so afterwards the only way to pass the
        // wait is a replacement, not an extra row.
        for (Authority authority : LitePal.findAll(Authority.class)) {
            authority.delete();
        }
        GsonUtils.jsonToEntity("{\"appId\":\"companyapp\",\"accessToken\":\"stale\"}", Authority.class).save();
        // Leaving and returning to the screen is the resume that should fetch a fresh token.
        driver.leaveAndReturn();
        driver.waitFor("a new token", () -> {
            List<Authority> now = LitePal.findAll(Authority.class);
            return now.size() == 1 && !"stale".equals(now.get(0).getAccessToken());
        });
        assertTrue(valid(LitePal.findAll(Authority.class).get(0)));
    }

    /** The screen closes while a web tab waits for its sign-on: the late answer is dropped. */
    @Test
    public void aSignOnAnswerAfterTheScreenClosedIsDropped() throws Exception {
        server = LoginSteps.logIn(driver, "alice", "\"type\": \"http\"", "\"type\": \"assets\"");
        // Port 0 gets a free port, and the socket is closed when the block ends.
        try (ServerSocket silent = new ServerSocket(0)) { // takes the token request and never answers
            // From here the token request made by the tab click goes to the silent socket and
            // hangs.
            AppConfig.getInstance().setConfig(AppConfig.PROP_PORT, String.valueOf(silent.getLocalPort()));
            ((TabButtonGroup) driver.find("ll_radiogroup")).getByIndex(1).getBtn().performClick();
            // The screen is finished while the request is still waiting.
            driver.top().finish();
            driver.settle();
            Thread.sleep(4000); // the request times out after 3 s, and the answer is posted
            // Idling the main looper runs the answer posted after the timeout against the finished
            // screen.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
