/*
 * Robolectric tests of push notifications. logIn has the server make tab 1 the IM tab. bound()
 * reads the push service's private account field by reflection. tap() starts PushActivity with an
 * ACTION_VIEW intent whose URI fragment holds the notification's JSON. The tests cover binding
 * after consent and unbinding on switch-off or logout, popup notifications that open a page and
 * send a read receipt, message notifications that open the IM tab even after the app exits,
 * notifications that must be ignored, and vendor intents through AliPushActivity.
 */
package com.prinodex.app.frame.message.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.LoginSteps;
import com.prinodex.app.frame.badge.TabButtonGroup;
import com.prinodex.app.frame.index.PrinodexTabMainActivity;
import com.prinodex.app.frame.setting.MoreSettingActivity;
import com.prinodex.app.frame.web.activity.PrinodexWebViewActivity;

import companyserver.CompanyServer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final AppDriver d = new AppDriver();
    private CompanyServer server;

    /** Logged in as this IM account; the server makes tab 1 the IM tab. */
    private void logIn(String account) throws Exception {
        // The two strings are the server config entry before and after the change, moving imindex
        // from -1 to 1.
        server = LoginSteps.logIn(d, account, "\"imindex\": \"-1\"", "\"imindex\": \"1\"");
    }

    @After
    public void stop() {
        // Every test logs in first, so server is always set here.
        server.stop();
    }

    /** The account the push service has bound to this device. */
    private static String bound() {
        try {
            CloudPushService service = PushServiceFactory.getCloudPushService();
            // The field is looked up on the service's runtime class. A missing field or refused
            // access becomes an AssertionError.
            Field account = service.getClass().getDeclaredField("account");
            account.setAccessible(true);
            return (String) account.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A tap on the app's notification: the data URI's fragment carries the PushParam JSON. */
    private Activity tap(String pushParam) {
        d.start(new Intent(Intent.ACTION_VIEW, Uri.parse("prinodex://push#" + pushParam)).setClass(d.app(), PushActivity.class), -1);
        return d.settle();
    }

    private boolean imTabShown() {
        TabButtonGroup tabs = (TabButtonGroup) d.find("ll_radiogroup");
        // The IM tab counts as shown only on the tab screen, with tab 1's fragment visible and its
        // button checked.
        return d.top() instanceof PrinodexTabMainActivity && tabs.getByIndex(1).getFragment().isVisible() && tabs.getByIndex(1).getBtn().isChecked();
    }

    @Test
    public void pushRegistersAfterConsentAndBindsTheLoggedInAccountUntilSwitchedOffOrLoggedOutEvenAfterAFailedUnbind() throws Exception {
        logIn("bob");
        NotificationManager notifications = d.app().getSystemService(NotificationManager.class);
        // The notification channel's id is "ali" followed by the package name.
        assertNotNull(notifications.getNotificationChannel("ali" + d.app().getPackageName()));
        assertNotNull(PushServiceFactory.getCloudPushService().getDeviceId());
        assertEquals("bob", bound());
        d.start(new Intent(d.app(), MoreSettingActivity.class), -1);
        d.tap("ll_pushclose");
        // Switching push off unbinds the account at once.
        assertNull(bound());
        d.tap("ll_pushclose"); // nothing to unbind: its retries give up
        d.tap("ll_pushopen");
        assertEquals("bob", bound());
        // The settings screen is closed so that the logout command reaches the page beneath it.
        d.top().finish();
        d.settle();
        d.js("[{\"mode\":\"logout\",\"isAsk\":false}]");
        // Unbinding on logout happens later, so the test waits for it.
        d.waitFor("the unbinding", () -> bound() == null);
    }

    @Test
    public void aPopupNotificationOpensItsPageAndTellsTheServerItWasRead() throws Exception {
        logIn("alice");
        String url = "http://localhost:" + server.port() + "/mobile/work.html";
        Activity page = tap("{\"account\":\"alice\",\"method\":\"popup\",\"recordId\":\"r42\",\"url\":\"" + url + "\"}");
        assertTrue(page instanceof PrinodexWebViewActivity);
        assertEquals(url, page.getIntent().getStringExtra("url"));
        d.waitFor("the read receipt", () -> !server.infoReads().isEmpty());
        // Each read receipt holds the account and the record id.
        assertEquals("alice r42", String.join(" ", server.infoReads().get(0)));
    }

    @Test
    public void aMessageNotificationOpensTheImTabStartingTheAppWhenItIsNotRunning() throws Exception {
        logIn("alice");
        tap("{\"account\":\"alice\",\"method\":\"message\",\"recordId\":\"r43\"}");
        d.waitFor("the IM tab", this::imTabShown);
        // Each call removes one recorded start; the empty loop runs until the record is empty.
        while (shadowOf(d.app()).getNextStartedActivity() != null) {
            // the screens the driver already started through the app
        }
        // After exit no activity remains, so the second tap has to start the app from scratch to
        // reach the IM tab.
        d.app().exit(d.top());
        d.settle();
        assertNull(d.top());
        tap("{\"account\":\"alice\",\"method\":\"message\",\"recordId\":\"r44\"}");
        d.waitFor("the IM tab", this::imTabShown);
    }

    @Test
    public void aNotificationThatIsNotJsonForAnotherAccountOrAfterLogoutOpensNothing() throws Exception {
        logIn("alice");
        Activity tabs = d.top();
        // A payload that is not JSON leaves the same tab screen on top.
        assertSame(tabs, tap("not json"));
        // A notification for an account that is not logged in is ignored.
        assertSame(tabs, tap("{\"account\":\"bob\",\"method\":\"popup\",\"recordId\":\"r45\",\"url\":\"http://localhost:1/x.html\"}"));
        d.js("[{\"mode\":\"logout\",\"isAsk\":false}]");
        Activity login = d.top();
        // After logout, even the logged-in account's notification leaves the login screen on top.
        assertSame(login, tap("{\"account\":\"alice\",\"method\":\"popup\",\"recordId\":\"r46\",\"url\":\"http://localhost:1/x.html\"}"));
        // None of the ignored notifications sent a read receipt.
        assertTrue(server.infoReads().isEmpty());
    }

    @Test
    public void aVendorNotificationOpensItsPageOrTheImTab() throws Exception {
        logIn("alice");
        // Vendor notifications carry their fields as intent extras instead of a URI. Each start
        // copies this base intent and adds a method.
        Intent vendor = new Intent(d.app(), AliPushActivity.class).putExtra("title", "T").putExtra("summary", "S").putExtra("account", "alice");
        d.start(new Intent(vendor).putExtra("method", "popup").putExtra("url", "http://localhost:1/x.html"), -1);
        assertEquals("http://localhost:1/x.html", d.settle().getIntent().getStringExtra("url"));
        d.start(new Intent(vendor).putExtra("method", "message"), -1);
        d.settle();
        d.waitFor("the IM tab", this::imTabShown);
    }
}
