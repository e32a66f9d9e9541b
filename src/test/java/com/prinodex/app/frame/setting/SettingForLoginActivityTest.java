/*
 * Tests the settings screen reached before login. The first test moves the port to a second local
 * server through the hidden server rows and then goes on to the login page. The second test checks
 * that recreating the activity, as a rotation does, leaves one fragment. Either server is stopped
 * after each test if it was started, even when an assertion failed midway.
 */
package com.prinodex.app.frame.setting;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.begin.LoginWebViewActivity;

import companyserver.CompanyServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingForLoginActivityTest {
    private final AppDriver d = new AppDriver();
    private CompanyServer server, other;

    @After
    public void stop() {
        if (server != null) server.stop();
        if (other != null) other.stop();
    }

    @Test
    public void loginSettingsMoveToAnotherServerThenLogin() throws Exception {
        server = AppDriver.startServer();
        other = AppDriver.startServer();
        d.agreeAndPointAt(server);
        d.start(new Intent(d.app(), SettingForLoginActivity.class), -1);
        d.settle();
        assertEquals(View.GONE, d.find("ll_logout").getVisibility());
        // Logout is gone because no one is signed in, and the server rows stay hidden until the
        // title is long-clicked.
        d.find("title").performLongClick();
        d.tap("ll_port");
        ((EditText) ((ViewGroup) d.dialogs().get(0).findViewById(android.R.id.custom)).getChildAt(0))
                .setText(String.valueOf(other.port()));
        d.tap(d.app().getString(R.string.sure));
        d.tap("btn_right");
        d.waitForScreen(LoginWebViewActivity.class);
        assertEquals(String.valueOf(other.port()), AppConfig.getInstance().getConfig("port"));
    }

    @Test
    public void turningTheScreenKeepsOneSettingsScreen() {
        // recreate() rebuilds the activity; a count of one shows that no second fragment is added
        // over the restored one.
        SettingForLoginActivity screen = Robolectric.buildActivity(SettingForLoginActivity.class).setup().recreate().get();
        assertEquals(1, screen.getSupportFragmentManager().getFragments().size());
    }
}
