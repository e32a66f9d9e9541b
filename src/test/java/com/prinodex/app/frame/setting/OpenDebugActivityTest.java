/*
 * Checks the debug-options screen, whose options panel is hidden until five clicks on a hint view,
 * a row tap and a password of "debug" followed by the current two-digit minute. The first test
 * then sets debug mode 2, edits the ssl and IM settings through text dialogs, and restores the
 * server address. The second test shows that a wrong minute keeps the panel invisible and the mode
 * at 0. After each test the debug mode is set back to 0.
 */
package com.prinodex.app.frame.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.begin.CompanyActivity;

import companyserver.CompanyServer;

import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenDebugActivityTest {
    private final AppDriver d = new AppDriver();
    private final AppConfig config = AppConfig.getInstance();

    @After
    public void releaseMode() {
        d.app().setDebugMode(0);
    }

    private void open() {
        d.start(new Intent(d.app(), OpenDebugActivity.class), -1);
        d.settle();
    }

    /** Five quick taps on the hint, "open debug", then the password typed and confirmed. */
    private void unlock(String password) throws Exception {
        // Precondition: the panel is invisible, not gone, before unlocking.
        assertEquals(View.INVISIBLE, d.find("debugoptions").getVisibility());
        for (int i = 0; i < 5; i++) {
            d.find("tv").performClick();
        }
        d.settle();
        d.tap("tv_1");
        type(password);
    }

    /** Types into the dialog's field and confirms. */
    private void type(String value) {
        ((EditText) ((ViewGroup) d.dialogs().get(0).findViewById(android.R.id.custom)).getChildAt(0)).setText(value);
        d.tap(d.app().getString(R.string.sure));
    }

    /**
     * Waits out the last two seconds of a minute so the returned minute is still current when the
     * password is checked; for example, at 12:34:58.5 it sleeps until 12:35:00 and returns "35".
     */
    private static String minute() throws InterruptedException {
        while (LocalTime.now().getSecond() >= 58) {
            Thread.sleep(100);
        }
        return new SimpleDateFormat("mm").format(new Date());
    }

    @Test
    public void passwordOpensDebugModesAndEdits() throws Exception {
        d.app().saveLoginInformation("alice", "Alice");
        open();
        // The password holds the minute at unlock time, so the test passes at any hour.
        unlock("debug" + minute());
        assertEquals(View.VISIBLE, d.find("debugoptions").getVisibility());
        d.tap("ll_updatewar");
        assertEquals(2, d.app().getDebugMode());

        d.tap("ll_ssl");
        type("https");
        assertEquals("https", config.getConfig("ssl"));
        d.tap(d.app().getString(R.string.sure));
        // After the ssl change is confirmed, no screen is left in the stack and the login status
        // is false, so open() runs again before the next edits.
        assertTrue(d.stack.isEmpty());
        assertFalse(d.app().isLoginStatus());

        open();
        boolean im = config.isOpenImMode();
        d.tap("iv_imswitch");
        assertEquals(!im, config.isOpenImMode());
        d.tap(d.app().getString(R.string.sure));
        open();
        d.tap("ll_im");
        type("im-7");
        assertEquals("im-7", config.getConfig("imid"));
        d.tap(d.app().getString(R.string.sure));

        // The server is started, pointed at and stopped before the restore row is used, and its
        // random port is not what the restore writes: host, port and ssl are reset to the fixed
        // values asserted below.
        CompanyServer server = AppDriver.startServer();
        d.agreeAndPointAt(server);
        server.stop();
        open();
        d.tap("ll_restore");
        d.waitForScreen(CompanyActivity.class);
        assertEquals("127.0.0.1", config.getConfig("host"));
        assertEquals("80", config.getConfig("port"));
        assertEquals("http", config.getConfig("ssl"));
    }

    @Test
    public void wrongPasswordKeepsDebugClosed() throws Exception {
        open();
        // A minute 30 away from the real one never matches; for example, "45" gives (45 + 30) % 60
        // = 15, typed as "debug15". The parseInt call drops a leading zero, so "05" gives
        // "debug35".
        unlock("debug" + ((Integer.parseInt(minute()) + 30) % 60));
        assertEquals("密码错误", d.lastToast());
        assertEquals(View.INVISIBLE, d.find("debugoptions").getVisibility());
        assertEquals(0, d.app().getDebugMode());
    }
}
