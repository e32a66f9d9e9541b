/*
 * Tests for the page command bridge. Each command is built by cmd as a one-element JSON array and
 * sent with d.js. Replies are read from the javascript: URLs that the PageLog shadow records. Each
 * test starts a CompanyServer with a unique work directory and reaches the login page. Most tests
 * then sign in with the page's own commands. The tests then check answers, toasts, dialogs, the
 * activity stack, stored settings and the intents started for other apps. stopServer shuts the
 * server down if one was started.
 */
package com.prinodex.app.frame.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.auth.AuthService;
import com.prinodex.app.frame.begin.LoginWebViewActivity;
import com.prinodex.app.frame.choose.ChooseAppActivity;
import com.prinodex.app.frame.index.PrinodexMainActivity4SingleWeb;
import com.prinodex.app.frame.index.PrinodexTabMainActivity;
import com.prinodex.app.frame.web.activity.PrinodexWebViewActivity;

import companyserver.CompanyServer;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

/** The page commands, sent through NativeSkyApp.execute from the login page, the tabs and the offline screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.PageLog.class)
public class JavaScriptInterfaceTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own driver.
     */
    private final AppDriver d = new AppDriver();
    /**
     * Unique per instance, so servers from different tests never share stored files.
     */
    private final File work = new File("target/test-server/" + System.nanoTime());
    private CompanyServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** The company server's login page, as a person reaches it: consent given, server code applied. */
    private void toLoginPage() throws Exception {
        // Port 0 lets the server pick a free port; the real one is read back later with
        // server.port().
        server = CompanyServer.start(0, work);
        d.agreeAndPointAt(server);
        d.launch();
        d.waitForScreen(LoginWebViewActivity.class);
    }

    /** Signed in by the login page's own commands, on the main tabs. */
    private void signIn() {
        // The page's registration fields: login id, password, display name, chat account, ticket,
        // timestamp and area code.
        d.js(cmd("registerUser", "callbackid", "r", "loginid", "alice", "pwd", "pw", "name", "Alice",
                "imaccount", "alice", "ticket", "alice", "timestamp", "1", "areacode", ""));
        d.js(cmd("signonSuccess"));
        d.waitForScreen(PrinodexTabMainActivity.class);
    }

    /** One command as a page sends it: [{"mode":mode, field:value, ...}]. */
    public static String cmd(String mode, Object... fields) {
        try {
            JSONObject command = new JSONObject().put("mode", mode);
            // Fields come in name/value pairs; an odd count or a non-String name throws, and the
            // catch turns that into a test failure.
            for (int i = 0; i < fields.length; i += 2) {
                command.put((String) fields[i], fields[i + 1]);
            }
            return new JSONArray().put(command).toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Sends the command and gives the last mobile.onNativeResult(...) the pages got for it (null: none). */
    private String answer(String json) {
        // Cleared first, so only loads caused by this command are searched.
        AppDriver.PageLog.loaded.clear();
        d.js(json);
        return lastAnswer();
    }

    private static String lastAnswer() {
        String answer = null;
        // Later matches overwrite earlier ones, so the last answer wins; other loaded URLs are
        // skipped.
        for (String url : AppDriver.PageLog.loaded) {
            if (url.startsWith("javascript:mobile.onNativeResult(")) {
                answer = url;
            }
        }
        return answer;
    }

    private String text(int id) {
        return d.app().getString(id);
    }

    private Intent lastExternal() {
        // Throws if no outside activity has been started yet.
        return d.external.get(d.external.size() - 1);
    }

    /** A launchable app on the phone besides this one. */
    private void install(String pkg, String label) {
        ShadowPackageManager pm = shadowOf(d.app().getPackageManager());
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // The launch activity is named after the package plus ".Main", and the label is what the
        // chooser shows.
        pm.addActivityIfNotPresent(main).nonLocalizedLabel = label;
        // The MAIN/LAUNCHER filter makes the fake app show up as launchable.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    /** On the chooser, picks the app with that label and confirms. */
    private void choose(String label) {
        ListView list = d.waitForScreen(ChooseAppActivity.class).findViewById(R.id.lv_app_list);
        // The app list fills after the screen opens, so the test waits for a non-empty adapter.
        d.waitFor("the app list", () -> list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every item with a matching label is clicked before the single confirm tap.
            if (label.equals(((com.prinodex.app.frame.choose.AppInfo) list.getAdapter().getItem(i)).getAppName())) {
                shadowOf(list).performItemClick(i);
            }
        }
        d.tap(text(R.string.sure));
    }

    @Test
    public void sessionAndInfoOnTheLoginPage() throws Exception {
        toLoginPage();
        // The message becomes the login id and the title the user name, as the appInfo answer
        // below shows.
        assertEquals("javascript:mobile.onNativeResult(\"t1\",'success')",
                answer(cmd("registerUserTicket", "callbackid", "t1", "message", "bob", "title", "Bob")));
        String device = answer(cmd("getConfig", "callbackid", "g1", "configkey", "getDeviceid"));
        // The device id is 36 characters of lowercase hex and dashes, the shape of a UUID string.
        assertTrue(device, device.matches("javascript:mobile.onNativeResult\\('g1','[0-9a-f-]{36}'\\)"));
        // The device id is cut out of the previous answer and must be repeated exactly in appInfo.
        assertEquals("javascript:mobile.onNativeResult('a1',{ 'serverurl':'http://localhost:" + server.port()
                        + "','loginid':'bob','username':'Bob','ticket':'bob','version':'" + d.app().getVersionName()
                        + "','deviceid':'" + device.replaceAll(".*'([0-9a-f-]{36})'.*", "$1") + "'});",
                answer(cmd("appInfo", "callbackid", "a1")));

        // The token comes from the server on a background thread; the server takes it as valid.
        answer(cmd("authToken", "callbackid", "k1"));
        // The token arrives later from a background thread, so the test polls the page log instead
        // of reading the answer at once.
        d.waitFor("the token", () -> lastAnswer() != null);
        String reply = lastAnswer();
        JSONObject token = new JSONObject(reply.substring(reply.indexOf(',') + 1, reply.length() - 1));
        assertEquals("companyapp", token.getString("appid"));
        assertTrue(AuthService.getInstance().checkToken("http://localhost:" + server.port(), "companyapp",
                token.getString("token")));

        // A value kept for this user on this server: stored as given, handed back as the text it was stored as.
        answer(cmd("dbitem", "callbackid", "d4", "type", "set", "key", "note", "val", "Call Bob"));
        assertEquals("javascript:mobile.onNativeResult('d5',\"Call Bob\")",
                answer(cmd("dbitem", "callbackid", "d5", "type", "get", "key", "note")));
        assertEquals("javascript:mobile.onNativeResult('d1',true)",
                answer(cmd("dbitem", "callbackid", "d1", "type", "set", "key", "draft", "val", "{\"n\":1}")));
        // A JSON value comes back as an escaped string, not as an object.
        assertEquals("javascript:mobile.onNativeResult('d2',\"{\\\"n\\\":1}\")",
                answer(cmd("dbitem", "callbackid", "d2", "type", "get", "key", "draft")));
        // Switching the user to carol makes the keys stored for bob invisible.
        answer(cmd("registerUserTicket", "callbackid", "t2", "message", "carol", "title", "Carol"));
        // With no type, the command answers like a get; carol has no "draft", so the answer is
        // empty text.
        assertEquals("javascript:mobile.onNativeResult('d3',\"\")", answer(cmd("dbitem", "callbackid", "d3", "key", "draft")));
    }

    @Test
    public void unknownModesAndMissingFieldsAnswerNothing() throws Exception {
        toLoginPage();
        // Saved so the test can show that none of the commands below shows a new toast.
        String toast = d.lastToast();
        AppDriver.PageLog.loaded.clear();
        // In order: an unknown mode, text that is not JSON, getConfig without a key, url without a
        // page, alert without a message, tel without a number, and signoff before sign-in.
        d.js(cmd("encrypt", "callbackid", "e1", "message", "x"));
        d.js("not a command list");
        d.js(cmd("getConfig", "callbackid", "g1"));
        d.js(cmd("url", "callbackid", "u1", "title", "No page"));
        d.js(cmd("alert"));
        d.js(cmd("tel", "callbackid", "p1"));
        d.js(cmd("signoff"));
        assertTrue(AppDriver.PageLog.loaded.toString(), AppDriver.PageLog.loaded.isEmpty());
        assertTrue(d.dialogs().isEmpty());
        assertTrue(d.external.isEmpty());
        assertTrue(d.top() instanceof LoginWebViewActivity);
        assertEquals(toast, d.lastToast());

        // An empty phone number, unlike a missing one, shows an error toast.
        d.js(cmd("tel", "phone", ""));
        assertEquals(text(R.string.error_phoneno), d.lastToast());
        // Without data, setSmartConfig reports a configuration error instead of staying silent.
        d.js(cmd("setSmartConfig"));
        assertEquals(text(R.string.config_error), d.lastToast());
    }

    @Test
    public void navigationAndFeedbackOnTheTabs() throws Exception {
        toLoginPage();
        signIn();
        for (String mode : new String[] {"toastShort", "toastLong"}) {
            d.js(cmd(mode, "message", mode + " shown"));
            assertEquals(mode + " shown", d.lastToast());
        }
        d.js(cmd("alert", "message", "Mind the gap"));
        assertNotNull(d.find("Mind the gap"));
        d.tap(text(R.string.sure));
        assertTrue(d.dialogs().isEmpty());
        d.js(cmd("toggloading", "message", "Loading list"));
        assertNotNull(d.find("Loading list"));
        // The same command without a message hides the loading dialog again.
        d.js(cmd("toggloading"));
        assertTrue(d.dialogs().isEmpty());

        d.js(cmd("setNavTitle", "title", "Inbox"));
        assertNotNull(d.find("Inbox"));

        String page = "http://localhost:" + server.port() + "/mobile/work.html";
        d.js(cmd("href", "url", page));
        assertEquals(page, d.lastLoaded());
        AppDriver.PageLog.loaded.clear();
        d.js(cmd("reload"));
        // reload loads exactly the current page once more.
        assertEquals("[" + page + "]", AppDriver.PageLog.loaded.toString());

        // finish closes a page with no value; finishToRoot closes every page above the tabs.
        d.js(cmd("url", "callbackid", "u1", "url", "page.html"));
        d.waitForScreen(PrinodexWebViewActivity.class);
        // finish answers with an empty callback id and 'error' when it is given no value.
        assertEquals("javascript:mobile.onNativeResult('','error')", answer(cmd("finish")));
        assertTrue(d.top() instanceof PrinodexTabMainActivity);
        d.js(cmd("url", "callbackid", "u2", "url", "page.html"));
        d.js(cmd("url", "callbackid", "u3", "url", "page.html"));
        // The tabs plus the two pages opened above.
        assertEquals(3, d.stack.size());
        d.js(cmd("finishToRoot"));
        assertEquals(1, d.stack.size());
        assertTrue(d.top() instanceof PrinodexTabMainActivity);

        d.js(cmd("exit"));
        assertNotNull(d.find(text(R.string.exit_app)));
        d.tap(text(R.string.cancel));
        assertTrue(d.top() instanceof PrinodexTabMainActivity);
        // With noAsk true there is no question, and every screen closes.
        d.js(cmd("exit", "noAsk", true));
        assertNull(d.top());
    }

    @Test
    public void signingOffFromTheTabs() throws Exception {
        toLoginPage();
        signIn();
        d.js(cmd("logout", "isAsk", true));
        d.tap(text(R.string.cancel));
        assertTrue(d.top() instanceof PrinodexTabMainActivity);
        d.js(cmd("logout", "isAsk", true));
        // The question is the exit_account text followed by "?".
        assertNotNull(d.find(text(R.string.exit_account) + "?"));
        d.tap(text(R.string.sure));
        d.waitForScreen(LoginWebViewActivity.class);
        assertFalse(d.app().isLoginStatus());

        // Both ways sign off without asking; each round signs in again first, and only the login
        // page remains afterwards.
        for (Object[] way : new Object[][] {{"logout", new Object[] {"isAsk", false}}, {"signoff", new Object[0]}}) {
            signIn();
            d.js(cmd((String) way[0], (Object[]) way[1]));
            d.waitForScreen(LoginWebViewActivity.class);
            assertFalse(d.app().isLoginStatus());
            assertEquals(1, d.stack.size());
        }
    }

    @Test
    public void serverSettingsFromTheLoginPage() throws Exception {
        toLoginPage();
        // A second server in a subdirectory of the work directory, to be the target of the scanned
        // code.
        CompanyServer other = CompanyServer.start(0, new File(work, "other"));
        try {
            d.js(cmd("webSet", "config", "not a server code"));
            assertEquals("请扫描正确二维码", d.lastToast());
            // The code's parts after "skyNet" are scheme, host and port; confirming it moves the
            // login page to that server.
            d.js(cmd("webSet", "config", "skyNet;http;localhost;" + other.port()));
            d.tap(text(R.string.sure));
            d.waitForScreen(LoginWebViewActivity.class);
            assertEquals("http://localhost:" + other.port() + "/mobile/login.html", d.lastLoaded());
        } finally {
            other.stop();
        }
        // restart true sends the app back to the login page of the first server.
        d.js(cmd("webConfig", "scheme", "http", "host", "localhost", "port", String.valueOf(server.port()),
                "indexName", "home", "restart", true));
        d.waitFor("the login page of the first server",
                () -> d.top() instanceof LoginWebViewActivity && d.lastLoaded().contains(":" + server.port() + "/"));

        JSONObject args = new JSONObject().put("target", "enterprise").put("host", "localhost")
                .put("port", String.valueOf(server.port())).put("ssl", "http")
                .put("login", "{\"type\":\"http\",\"url\":\"/mobile/work.html\"}");
        // The args name the server and the login page path, and that page becomes the new login
        // page.
        d.js(cmd("setSmartConfig", "data", new JSONObject().put("action", "smartconfig").put("args", args).toString()));
        d.waitFor("the new login page", () -> d.top() instanceof LoginWebViewActivity
                && ("http://localhost:" + server.port() + "/mobile/work.html").equals(d.lastLoaded()));

        d.js(cmd("setBrightness", "value", 0.3));
        // The value goes straight into the window's screenBrightness.
        assertEquals(0.3f, d.top().getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void offlineScreenPhoneAndOtherApps() throws Exception {
        toLoginPage();
        signIn();
        d.js(cmd("mode", "modetype", "offline"));
        // Offline mode replaces the tabs instead of opening on top of them.
        d.waitForScreen(PrinodexMainActivity4SingleWeb.class);
        assertEquals(1, d.stack.size());

        d.js(cmd("tel", "phone", "10086"));
        assertEquals(Intent.ACTION_DIAL, lastExternal().getAction());
        assertEquals("tel:10086", lastExternal().getDataString());
        d.js(cmd("sendSms", "phone", "10086", "body", "On my way"));
        assertEquals(Intent.ACTION_SENDTO, lastExternal().getAction());
        assertEquals("smsto:10086", lastExternal().getDataString());
        assertEquals("On my way", lastExternal().getStringExtra("sms_body"));

        install("com.example.notes", "Notes");
        // A URL is opened as intent data; a package name opens that package's launch activity.
        d.js(cmd("openAPP", "url", "https://example.org/app"));
        assertEquals("https://example.org/app", lastExternal().getDataString());
        d.js(cmd("openAPP", "url", "com.example.notes"));
        assertEquals("com.example.notes", lastExternal().getComponent().getPackageName());
        d.js(cmd("openAPP", "url", "com.example.missing"));
        assertEquals(text(R.string.not_install_app), d.lastToast());

        d.js(cmd("thirdMap", "thirdMap", "Google", "destination", "Central Park"));
        // The destination is put into the map URI as given, and the intent is aimed at the Google
        // Maps package.
        assertEquals("google.navigation:q=Central Park&mode=d", lastExternal().getData().toString());
        assertEquals("com.google.android.apps.maps", lastExternal().getPackage());
        // Recorded so the test can show that neither the other map apps nor chat start any outside
        // activity.
        int started = d.external.size();
        for (String map : new String[] {"Baidu", "Gaode"}) {
            d.js(cmd("thirdMap", "thirdMap", map, "destination", "Central Park"));
            assertEquals(text(R.string.not_install_app), d.lastToast());
        }
        // chat opens nothing: it only reports a missing user, or that chat is off.
        d.js(cmd("chat", "userid", ""));
        assertEquals(text(R.string.not_exist_account), d.lastToast());
        AppConfig.getInstance().setIsOpenImMode(false);
        d.js(cmd("chat", "userid", "bob"));
        assertEquals(text(R.string.nonsupotr_chat), d.lastToast());
        assertEquals(started, d.external.size());

        // Memo: no app saved yet, so the person chooses one; it opens and is used from then on.
        d.js(cmd("openMemo"));
        // With no memo app saved yet, the person is told so and the chooser opens.
        assertEquals(text(R.string.has_not_choose_app), d.lastToast());
        choose("Notes");
        // The chosen package is saved under "PROP_MEOM" and launched at once.
        assertEquals("com.example.notes", AppConfig.getInstance().getValue("PROP_MEOM", ""));
        assertEquals("com.example.notes.Main", lastExternal().getComponent().getClassName());
        d.waitForScreen(PrinodexMainActivity4SingleWeb.class);
        d.external.clear();
        d.js(cmd("openMemo"));
        assertEquals("com.example.notes.Main", lastExternal().getComponent().getClassName());

        // Calendar: the system calendar, else the app chosen in its place.
        d.js(cmd("openCalendar"));
        // The system calendar opens while Robolectric does not check whether a target activity
        // exists.
        assertEquals("content://com.android.calendar/", lastExternal().getDataString());
        // With checking on, nothing answers the calendar URI, so the app falls back to a chooser;
        // the check is turned off again afterwards.
        shadowOf(d.app()).checkActivities(true);
        install("com.example.agenda", "Agenda");
        d.js(cmd("openCalendar"));
        assertEquals(text(R.string.openfiled_choose), d.lastToast());
        choose("Agenda");
        assertEquals("com.example.agenda", AppConfig.getInstance().getValue("PROP_CALENDAR", ""));
        d.waitForScreen(PrinodexMainActivity4SingleWeb.class);
        d.external.clear();
        d.js(cmd("openCalendar"));
        assertEquals("com.example.agenda.Main", lastExternal().getComponent().getClassName());
        shadowOf(d.app()).checkActivities(false);

        d.js(cmd("mode", "modetype", "online"));
        d.waitForScreen(PrinodexTabMainActivity.class);
        // Going back online returns to the tabs and clears the offline flag.
        assertFalse(AppConfig.getInstance().isOffLineMode());
    }
}
