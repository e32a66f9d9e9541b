/*
 * Checks the server code screen of a first run. openScanner consents with no server set, lands on
 * CompanyActivity and opens the scanner; scan hands a code straight to the scanner's read
 * callback. A four-field server code opens that server's login page, any other code is refused
 * with a toast, and an unreachable server's code shows a toast and returns to the server code
 * screen.
 */
package com.prinodex.app.frame.begin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.language.TextTool;
import com.prinodex.app.frame.scan.CaptureActivity;

import companyserver.CompanyServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompanyActivityTest {
    private final AppDriver driver = new AppDriver();
    private CompanyServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Consent given, no server yet: the app stops on the server code screen, where the scanner is opened. */
    private CaptureActivity openScanner() throws Exception {
        // Permissions and a camera are set up before launch for the scanner screen opened below.
        driver.grantPermissions();
        driver.addCamera();
        driver.launch();
        // The agree button is tapped; with no server configured yet the app moves on to the server
        // code screen.
        driver.tap("同意");
        driver.waitForScreen(CompanyActivity.class);
        driver.tap("扫一扫");
        return driver.waitForScreen(CaptureActivity.class);
    }

    /** The camera reads the code. */
    private void scan(String code) throws Exception {
        // The code goes straight to onQRCodeRead with no corner points, skipping camera decoding;
        // settle then runs the work it posted.
        openScanner().onQRCodeRead(code, new PointF[0]);
        driver.settle();
    }

    private static String text(int id) {
        return TextTool.getInstance().getText(id);
    }

    @Test
    public void scannedServerCodeBringsTheLoginPageOfThatServer() throws Exception {
        server = AppDriver.startServer();
        // The code has four semicolon-separated fields, the last two host and port.
        scan("skyNet;http;localhost;" + server.port());
        driver.waitForScreen(LoginWebViewActivity.class);
        AppConfig config = AppConfig.getInstance();
        assertEquals("http://localhost:" + server.port(), AppConfig.getHostContextPath());
        assertEquals("companyapp", config.getAppId());
        assertEquals("http://localhost:" + server.port() + "/mobile/login.html", driver.lastLoaded());
        // A stack of one means the login page is left alone, with the earlier screens closed.
        assertEquals(1, driver.stack.size());
    }

    @Test
    public void codeThatIsNotAServerCodeIsRefused() throws Exception {
        scan("https://example.org/page");
        assertEquals(text(R.string.please_sacn_correct_code), driver.lastToast());
        assertTrue(driver.top() instanceof CompanyActivity);
        assertEquals("127.0.0.1", AppConfig.getInstance().getConfig("host"));
    }

    @Test
    public void codeOfAnUnreachableServerSaysSoAndGoesOn() throws Exception {
        // The code names a server that cannot be reached.
        scan("skyNet;http;localhost;" + SplashActivityTest.closedPort());
        // The wait needs both the server code screen on top and no dialogs, so any progress dialog
        // must be gone first.
        driver.waitFor("the server code screen again", () -> driver.top() instanceof CompanyActivity && driver.dialogs().isEmpty());
        assertEquals(text(R.string.cannot_set_config), driver.lastToast());
    }
}
