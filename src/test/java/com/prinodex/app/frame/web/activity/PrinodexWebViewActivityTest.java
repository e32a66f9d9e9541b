/*
 * Drives the app through AppDriver to open secondary web pages with the url, urlForResult and
 * basicview bridge commands, then checks how each page is set up and what value it hands back to
 * the page that opened it. Each test starts its own CompanyServer, either logging in or stopping
 * at the login page, and stopServer stops it afterwards. PageLog, installed as a shadow by
 * @Config, gathers the strings the web views load into a shared list. Tests clear that list before
 * a command, so the assertions only see what that command caused.
 */
package com.prinodex.app.frame.web.activity;

import static com.prinodex.app.frame.web.JavaScriptInterfaceTest.cmd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.LoginSteps;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.begin.LoginWebViewActivity;
import com.prinodex.app.frame.index.PrinodexTabMainActivity;
import com.prinodex.app.frame.setting.SettingActivity;
import com.prinodex.app.frame.update.action.MyAssetManager;
import com.prinodex.app.frame.util.FileUtil;
import com.prinodex.app.frame.web.JSCommand;
import com.prinodex.app.frame.web.JavaScriptInterface;
import com.prinodex.app.frame.web.webview.PrinodexWebViewClient;

import companyserver.CompanyServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Secondary pages opened by url / urlForResult / basicview, and the value they hand back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.PageLog.class)
public class PrinodexWebViewActivityTest {
    /**
     * JUnit builds a new instance for each test, so this driver and its state never carry over
     * from one test to the next.
     */
    private final AppDriver d = new AppDriver();
    private CompanyServer server;

    /**
     * A test that fails before it starts a server leaves server null, which is why the null check
     * is needed.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * The server has to exist before agreeAndPointAt, which takes it as an argument; the method
     * returns once the login web page is the current screen.
     */
    private void toLoginPage() throws Exception {
        server = AppDriver.startServer();
        d.agreeAndPointAt(server);
        d.launch();
        d.waitForScreen(LoginWebViewActivity.class);
    }

    /** Sends the command and gives the last mobile.onNativeResult(...) the pages got for it (null: none). */
    private String answer(String json) {
        // Clearing first means only loads caused by this command are scanned.
        AppDriver.PageLog.loaded.clear();
        d.js(json);
        String answer = null;
        // Every onNativeResult load replaces the previous match and any other load leaves it
        // unchanged, so the last result wins and null means none arrived.
        for (String url : AppDriver.PageLog.loaded) {
            answer = url.startsWith("javascript:mobile.onNativeResult(") ? url : answer;
        }
        return answer;
    }

    /**
     * The view must exist in the page, or this throws; INVISIBLE and GONE both count as not shown.
     */
    private static boolean shown(Activity page, int id) {
        return page.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void pageOpensAsAskedAndHandsBackItsValue() throws Exception {
        server = LoginSteps.logIn(d, "alice");

        AppDriver.PageLog.loaded.clear();
        // The page is asked to return a result under r1, show a title and a watermark, hide its
        // left button and preview tapped images.
        d.js(cmd("urlForResult", "callbackid", "r1", "url", "report/page.html", "title", "Report",
                "watermark", "alice 0042", "showleftbutton", "false", "previewImage", true));
        PrinodexWebViewActivity page = d.waitForScreen(PrinodexWebViewActivity.class);
        // The relative url is resolved against the web root that MyAssetManager reports.
        assertTrue(AppDriver.PageLog.loaded.contains(MyAssetManager.getInstance().getWebRootUri() + "/report/page.html"));
        assertNotNull(d.find("Report"));
        // showleftbutton false keeps the left button's space but hides it, because it is INVISIBLE
        // rather than GONE.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.left).getVisibility());
        assertTrue(shown(page, R.id.header));
        assertTrue((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertNotNull(page.findViewById(R.id.watermark_view).getBackground());

        // Once loaded, the page's images open the preview when tapped.
        WebView web = d.webView();
        // The client's onPageFinished is called by hand here; it then loads the script that opens
        // the image preview.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        assertTrue(d.lastLoaded().contains("{mode:'previewImage',urls:[this.src],current:0}"));

        // The page gets the app's pictures, no other file of the app.
        PrinodexWebViewClient client = (PrinodexWebViewClient) shadowOf(web).getWebViewClient();
        File picture = new File(FileUtil.getUploadFileDir(), "IMG_1.png");
        Files.write(picture.toPath(), new byte[] {1});
        // The IMAGE_KEY prefix followed by a file URL is how a page asks for a local picture; a
        // file in the upload folder is served, and the database file gets null.
        assertNotNull(client.shouldInterceptRequest(web, PrinodexWebViewClient.IMAGE_KEY + "file://" + picture));
        File db = d.app().getDatabasePath("prinodex.db");
        assertTrue(db.exists());
        assertNull(client.shouldInterceptRequest(web, PrinodexWebViewClient.IMAGE_KEY + "file://" + db));
        // Links to the company server's pages carry the user's headers, links to other hosts none.
        client.shouldOverrideUrlLoading(web, "http://localhost:" + server.port() + "/mobile/work.html");
        assertEquals("alice", shadowOf(web).getLastAdditionalHttpHeaders().get("userid"));
        client.shouldOverrideUrlLoading(web, "https://example.org/news.html");
        assertTrue(shadowOf(web).getLastAdditionalHttpHeaders().isEmpty());

        d.js(cmd("setNavTitle", "title", "Report, part 2"));
        assertNotNull(d.find("Report, part 2"));

        // A page opened from this one hands its value back to this one.
        d.js(cmd("url", "callbackid", "r2", "url", "detail.html"));
        // returnValueForActivity closes the top page and delivers '7' to r2 in the page below it,
        // which is on top again afterwards.
        assertEquals("javascript:mobile.onNativeResult('r2','7')", answer(cmd("returnValueForActivity", "message", "7")));
        assertEquals(page, d.top());

        assertEquals("javascript:mobile.onNativeResult('r1','ok\\u002c\\u00201\\u0020done')",
                answer(cmd("returnValueForActivity", "message", "ok, 1 done")));
        assertTrue(d.top() instanceof PrinodexTabMainActivity);
    }

    @Test
    public void headerMenuWhileSigningOnAndThePagesOwnMenus() throws Exception {
        toLoginPage();
        String work = "http://localhost:" + server.port() + "/mobile/work.html";
        // Index 1 of this list is the js menu "Mark read"; the native reload entry is at index 0.
        String menus = "[{\"title\":\"reload\",\"name\":\"reload\",\"type\":\"native\"},"
                + "{\"title\":\"Mark read\",\"name\":\"markRead\",\"type\":\"js\"}]";
        // The swiping and the non-swiping page class go through the same checks.
        for (Class<? extends Activity> cls : Arrays.asList(PrinodexWebViewActivity.class, PrinodexWebViewNoSwipeActivity.class)) {
            // The menu tapped while the sign-on runs opens nothing; once the page is there it opens.
            ActivityController<? extends Activity> signingOn = Robolectric.buildActivity(cls,
                    new Intent(d.app(), cls).putExtra("url", work).putExtra("isAuth", true).putExtra("sps", "")).create();
            View right = signingOn.get().findViewById(R.id.right);
            right.performClick();
            // The loading view being hidden is the sign that the sign-on has finished.
            d.waitFor("the sign-on", () -> !shown(signingOn.get(), R.id.loading));
            // The activity is only made visible at this point, so that the popup window has a
            // visible window to show over.
            signingOn.start().resume().visible();
            right.performClick();
            assertTrue(shadowOf(d.app()).getLatestPopupWindow().isShowing());
            // The controller is torn down so that the next class starts without a leftover page.
            signingOn.pause().stop().destroy();

            // A page opened with menus of its own offers them, and tells the page which one was picked.
            d.js(cmd("url", "callbackid", "m1", "url", work, "noSwipe", cls == PrinodexWebViewNoSwipeActivity.class, "menus", menus));
            ((JavaScriptInterface) shadowOf(d.webView()).getJavascriptInterface(JSCommand.JS_NATIVE_API)).onPopupWindowItemClick(1);
            assertEquals("javascript:mobile.doNavMenuItemAction(\"Mark read\");", d.lastLoaded());
            // finish closes the page and returns to the login screen before the next loop
            // iteration.
            d.js(cmd("finish"));
            d.waitForScreen(LoginWebViewActivity.class);
        }
    }

    @Test
    public void noSwipePageClosesByItselfAndPagesSignOn() throws Exception {
        toLoginPage();
        String work = "http://localhost:" + server.port() + "/mobile/work.html";
        AppDriver.PageLog.loaded.clear();
        // display 1 and fullScreen are set together, and no watermark is given.
        d.js(cmd("url", "callbackid", "n1", "url", work, "noSwipe", true, "display", 1, "fullScreen", true));
        PrinodexWebViewNoSwipeActivity page = d.waitForScreen(PrinodexWebViewNoSwipeActivity.class);
        assertTrue(AppDriver.PageLog.loaded.contains(work));
        // With fullScreen the header is GONE, and without a watermark the watermark view has no
        // background.
        assertEquals(View.GONE, page.findViewById(R.id.header).getVisibility());
        assertNull(page.findViewById(R.id.watermark_view).getBackground());
        // display 1: the page closes when the person comes back to it the first time.
        d.js(cmd("jumpToSettings"));
        d.waitForScreen(SettingActivity.class).onBackPressed();
        d.waitForScreen(LoginWebViewActivity.class);
        assertTrue(AppDriver.PageLog.loaded.contains("javascript:mobile.onNativeResult('n1','')"));

        // isAuth: the page is reached through the server's sign-on, with a token it takes.
        AppDriver.PageLog.loaded.clear();
        // sps is passed as a JSON object, and it comes back URL-encoded in the _appsps parameter.
        d.js(cmd("basicview", "callbackid", "s1", "url", work, "isAuth", true,
                "sps", new JSONObject().put("dept", "7")));
        d.waitForScreen(PrinodexWebViewActivity.class);
        d.waitFor("the sign-on", () -> d.lastLoaded().contains("/bpm/rest/moauth/sso?"));
        String sso = d.lastLoaded();
        // The sign-on URL carries the app id and a token, then the work URL (URL-encoded) as
        // redirect_url, then the sps JSON.
        assertTrue(sso, sso.startsWith("http://localhost:" + server.port() + "/bpm/rest/moauth/sso?appId=companyapp&token="));
        assertTrue(sso, sso.endsWith("&redirect_url=" + URLEncoder.encode(work, "UTF-8") + "&_appsps=%7B%22dept%22%3A%227%22%7D"));
        // A real request goes to the test server with redirects turned off, so the 302 status and
        // its Location header can be checked.
        HttpURLConnection signOn = (HttpURLConnection) new URL(sso).openConnection();
        signOn.setInstanceFollowRedirects(false);
        assertEquals(302, signOn.getResponseCode());
        assertEquals(work, signOn.getHeaderField("Location"));

        // Once the person moved on inside it, back steps back and the close button shows and closes it.
        WebView web = d.webView();
        // Two history entries are pushed so the web view can go back, and onPageFinished lets the
        // page react to that history.
        shadowOf(web).pushEntryToHistory(sso);
        shadowOf(web).pushEntryToHistory(work);
        shadowOf(web).getWebViewClient().onPageFinished(web, work);
        // With history present, left goes back inside the web view instead of closing the page.
        d.tap("left");
        assertTrue(d.top() instanceof PrinodexWebViewActivity);
        assertTrue(shown(d.top(), R.id.left2));
        // left2 closes the page, and its callback s1 gets an empty result.
        d.tap("left2");
        assertTrue(d.top() instanceof LoginWebViewActivity);
        assertTrue(AppDriver.PageLog.loaded.contains("javascript:mobile.onNativeResult('s1','')"));
    }
}
