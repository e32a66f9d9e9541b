/*
 * Robolectric tests of the tab main screen, driven through AppDriver, which taps views by text or
 * id, describes the screen as text, and logs each loaded page through the PageLog shadow. Most
 * tests first sign in through LoginSteps against a CompanyServer. The server is kept so that
 * stopServer can stop it after each test, and the host is built from its port to check page URLs.
 * The menu helper opens the title popup and clicks an item by its title, and asked() reads which
 * activity the app requested. The tests cover tab switching and back presses, the menu's actions,
 * reading the tab config in a Turkish locale, a relaunch, a recreation and offline mode.
 */
package com.prinodex.app.frame.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.LoginSteps;
import com.prinodex.app.frame.begin.LoginWebViewActivity;
import com.prinodex.app.frame.file.FileListActivity;
import com.prinodex.app.frame.index.fragment.FragmentType;
import com.prinodex.app.frame.index.fragment.IndexWebViewFragment;
import com.prinodex.app.frame.index.fragment.TabWebViewDynamicFragment;
import com.prinodex.app.frame.menu.MenuListItem;
import com.prinodex.app.frame.setting.SettingActivity;
import com.prinodex.app.frame.setting.TabSettingsFragment;
import com.prinodex.app.frame.update.action.MyAssetManager;

import companyserver.CompanyServer;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.PageLog.class)
public class PrinodexTabMainActivityTest {
    /**
     * JUnit 4 makes a new test instance for each test, so each test gets a fresh driver.
     */
    private final AppDriver driver = new AppDriver();
    /**
     * Stays null in tests that never sign in; stopServer checks for that.
     */
    private CompanyServer server;
    private String host;

    @After
    public void stopServer() {
        // tabConfigIsReadWithNoTabsAndInATurkishLocale never signs in, so there is no server to
        // stop.
        if (server != null) {
            server.stop();
        }
    }

    private void signedIn() throws Exception {
        // Logs in as "alice" and returns the server that answered the login.
        server = LoginSteps.logIn(driver, "alice");
        host = "http://localhost:" + server.port();
    }

    /** Opens the title menu of the shown page and picks the item with that title. */
    private void menu(String title) {
        // Tapping the view named "right" shows the menu as a popup window.
        driver.tap("right");
        // Robolectric's application shadow keeps the most recently shown popup, from which the
        // menu list is read.
        PopupWindow popup = shadowOf(driver.app()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(com.prinodex.app.frame.R.id.popupwindow);
        // The first item whose MenuListItem title equals the wanted one is clicked, with its
        // position also passed as the row id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((MenuListItem) list.getAdapter().getItem(i)).getTitle())) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // A title that is not in the menu fails the test instead of silently doing nothing.
        throw new AssertionError("no menu item " + title);
    }

    /** The screen the app just asked for, taken before the driver starts it. */
    private String asked() {
        // One entry is taken off Robolectric's started-activity queue and then one off its
        // for-result queue, and the class name is read from the for-result entry's component.
        shadowOf(driver.app()).getNextStartedActivity();
        return shadowOf(driver.app()).getNextStartedActivityForResult().intent.getComponent().getClassName();
    }

    @Test
    public void tabsComeFromTheServerConfigAndSwitch() throws Exception {
        signedIn();
        String shown = driver.describe();
        // The description lists the tab titles in order, followed by the shown fragment's class.
        // On failure the whole description is printed.
        assertTrue(shown, shown.contains("\"Home\" \"Work\" \"Settings\" [fragment IndexWebViewFragment]"));
        assertEquals(host + "/mobile/home.html", AppDriver.PageLog.of(driver));

        driver.tap("Work");
        assertTrue(driver.describe().endsWith("[fragment TabWebViewDynamicFragment]"));
        assertEquals(host + "/mobile/work.html", AppDriver.PageLog.of(driver));
        driver.tap("Settings");
        assertTrue(driver.describe().endsWith("[fragment TabSettingsFragment]"));

        // Back from the Settings tab returns to the index fragment instead of leaving the screen;
        // settle lets that switch run.
        driver.top().onBackPressed();
        driver.settle();
        assertTrue(driver.describe().endsWith("[fragment IndexWebViewFragment]"));
        // Back on the index tab asks for confirmation. Tapping the confirm button by its text
        // closes the app, so no activity is left on top.
        driver.top().onBackPressed();
        driver.tap("确定");
        assertNull(driver.top());
    }

    @Test
    public void titleMenuReloadsOpensSettingsAndFilesLogsOutAndExits() throws Exception {
        signedIn();
        menu("刷新");
        // The web view's shadow counts reloads, so exactly one reload must follow the first menu
        // pick.
        assertEquals(1, shadowOf(driver.webView()).getReloadInvocations());
        menu("设置");
        // asked() is read right after each pick, so each check sees the request that pick made.
        assertEquals(SettingActivity.class.getName(), asked());
        menu("附件管理");
        assertEquals(FileListActivity.class.getName(), asked());

        // Exit is cancelled, so the app stays up and the next menu pick still works.
        menu("退出");
        driver.tap("取消");
        menu("注销");
        driver.tap("确定");
        driver.waitForScreen(LoginWebViewActivity.class);
        // Logging out opens the login screen with the "logout" extra set, and stores "1" as
        // login_status.
        assertEquals("logout", driver.top().getIntent().getStringExtra("logout"));
        assertEquals("1", AppConfig.getInstance().getValue("login_status", ""));
    }

    /** Without tabs the index screen is still the tab screen; tab types match in Turkish ("index" is no "İNDEX"). */
    @Test
    public void tabConfigIsReadWithNoTabsAndInATurkishLocale() {
        assertEquals(PrinodexTabMainActivity.class, AppConfig.getInstance().getIndexClass());
        Locale before = Locale.getDefault();
        // In a Turkish locale the upper case of "i" is the dotted "İ", so a locale-dependent case
        // change would fail to match "index".
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals(FragmentType.INDEX, FragmentType.getType("index"));
            assertEquals(FragmentType.IM, FragmentType.getType("im"));
        } finally {
            // The default locale is restored even if an assertion fails, so later tests in the
            // same JVM run in the usual locale.
            Locale.setDefault(before);
        }
    }

    /** Started again without an action, the screen starts anew, and badges reach the new one. */
    @Test
    public void aRelaunchKeepsBadgeUpdatesReachingTheNewScreen() throws Exception {
        signedIn();
        Activity old = driver.top();
        // An intent with no action, started with -1 as its request code.
        driver.start(new Intent(driver.app(), PrinodexTabMainActivity.class), -1);
        driver.settle();
        assertNotSame(old, driver.top());
        // getMain is the app's reference to the live tab screen, and it must point at the new
        // instance, not the old one.
        assertSame(driver.top(), driver.app().getMain());
    }

    /** The system recreates the screen: its web tabs come back with their pages. */
    @Test
    public void recreatedWebTabsLoadTheirPagesAgain() throws Exception {
        signedIn();
        driver.tap("Work");
        // PageLog.loaded is shared across the whole run. Only entries after "before" count, so the
        // work page loaded by the earlier tap cannot satisfy the check. For example, with 3
        // entries before, subList(3, size) holds only the loads that came after recreate.
        List<String> loaded = AppDriver.PageLog.loaded;
        int before = loaded.size();
        driver.top().recreate();
        driver.settle();
        assertTrue(loaded.subList(before, loaded.size()).contains(host + "/mobile/work.html"));
    }

    @Test
    public void offlineModeShowsTheSinglePageFromTheWebRoot() throws Exception {
        signedIn();
        // The bridge command switches the app to offline mode, which replaces the tab screen with
        // the single-web screen.
        driver.js("[{\"mode\":\"mode\",\"modetype\":\"offline\"}]");
        driver.waitForScreen(PrinodexMainActivity4SingleWeb.class);
        // Offline, the page comes from the asset web root instead of the server.
        assertEquals(MyAssetManager.getInstance().getWebRootUri() + "/mobile/index.html", AppDriver.PageLog.of(driver));
        // A fresh launch lands on the single-web screen again.
        driver.launch();
        driver.waitForScreen(PrinodexMainActivity4SingleWeb.class);
    }
}
