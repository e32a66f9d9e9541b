/*
 * Opens the web address and port screen with clickWitch set to webport while signed in on the
 * login page, types a new port and confirms it. The port is stored only after the second
 * confirmation, which also logs out and returns to the login page.
 */
package com.prinodex.app.frame.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.begin.LoginWebViewActivity;

import companyserver.CompanyServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebIPAndProtSettingActivityTest {
    private CompanyServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void newAddressAsksThenLogsOutToLogin() throws Exception {
        AppDriver d = new AppDriver();
        server = AppDriver.startServer();
        d.agreeAndPointAt(server);
        d.launch();
        d.waitForScreen(LoginWebViewActivity.class);
        d.app().saveLoginInformation("alice", "Alice");
        d.start(new Intent(d.app(), WebIPAndProtSettingActivity.class).putExtra("clickWitch", "webport"), -1);
        d.settle();
        EditText port = (EditText) d.find("et_webport");
        // The webport extra gives the port field focus as the screen opens.
        assertTrue(port.isFocused());
        port.setText("8443");
        d.tap("btn_ok");
        // After btn_ok alone, the stored port is still the running server's; it changes only once
        // sure is tapped.
        assertEquals(String.valueOf(server.port()), AppConfig.getInstance().getConfig("port"));
        d.tap(d.app().getString(R.string.sure));
        d.waitForScreen(LoginWebViewActivity.class);
        assertEquals("8443", AppConfig.getInstance().getConfig("port"));
        assertFalse(d.app().isLoginStatus());
    }
}
