/*
 * Robolectric tests of how the app fetches and opens a file the web page asks for. The page's
 * download call, or a WebView download, sends the session cookie to the local CompanyServer. The
 * file lands in the download folder, or in the app's private files folder when a watermark is
 * given, and is recorded as a LitePal FileInfo. It then opens by type: a video screen, an image
 * preview or the X5 document viewer. signIn signs in through the login page's JavaScript calls and
 * sets the cookie; put writes server files, download sends the page's call, and viewed closes the
 * viewer and returns its folder and text.
 */
package com.prinodex.app.frame.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;

import com.luck.picture.lib.PictureExternalPreviewActivity;
import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.begin.LoginWebViewActivity;
import com.prinodex.app.frame.download.model.FileInfo;
import com.prinodex.app.frame.file.TbsShowFileActivity;
import com.prinodex.app.frame.index.PrinodexTabMainActivity;
import com.prinodex.app.frame.util.FileUtil;
import com.prinodex.app.frame.video.VideoActivity;

import companyserver.CompanyServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenFileActivityTest {
    private final AppDriver driver = new AppDriver();
    private CompanyServer server;
    private File work;

    @After
    public void stopServer() {
        // the process ends: the next test binds the download service afresh
        com.liulishuo.filedownloader.FileDownloader.getImpl().unBindService();
        server.stop();
    }

    /** Signed in, on the main tabs, with the page's session cookie for the server. */
    private void signIn() throws Exception {
        // A fresh server directory per test, stamped in nanoseconds.
        work = new File("target/test-server/" + System.nanoTime());
        server = CompanyServer.start(0, work);
        driver.grantPermissions();
        driver.agreeAndPointAt(server);
        driver.launch();
        driver.waitForScreen(LoginWebViewActivity.class);
        // registerUser, then signonSuccess, take the login page to the main tabs.
        driver.js("[{\"mode\":\"registerUser\",\"callbackid\":\"c1\",\"loginid\":\"alice\",\"pwd\":\"x\",\"name\":\"Alice\","
                + "\"imaccount\":\"alice\",\"ticket\":\"alice\",\"timestamp\":\"1\",\"areacode\":\"\"}]");
        driver.js("[{\"mode\":\"signonSuccess\",\"callbackid\":\"c2\"}]");
        driver.waitForScreen(PrinodexTabMainActivity.class);
        // The cookie is set for the server's /files/ URL, so every download below must carry it.
        CookieManager.getInstance().setCookie(url(""), "JSESSIONID=alice-session");
        // Real time from here on, so downloads run while the test waits.
        driver.clockRuns = true;
    }

    private String url(String file) {
        return "http://localhost:" + server.port() + "/files/" + file;
    }

    private void put(String name, String text) throws Exception {
        new File(work, "files").mkdirs();
        Files.write(new File(work, "files/" + name).toPath(), text.getBytes());
    }

    private void download(String url, String watermark, String filename) {
        // An empty watermark or filename is sent as an empty string, which the tests use to mean
        // none given.
        driver.js("[{\"mode\":\"download\",\"url\":\"" + url + "\",\"watermark\":\"" + watermark
                + "\",\"filename\":\"" + filename + "\"}]");
    }

    private void back(Activity screen) {
        screen.finish();
        driver.waitForScreen(PrinodexTabMainActivity.class);
    }

    /**
     * Waits for the viewer and closes it, a watermarked file's with its back button, another's by closing X5's
     * offer of other apps: the folder and text shown.
     */
    private String viewed() throws Exception {
        TbsShowFileActivity viewer = driver.waitForScreen(TbsShowFileActivity.class);
        // The viewer's path extra tells where the file was saved.
        File file = new File(viewer.getIntent().getStringExtra("path"));
        if (driver.find("left") != null) {
            driver.tap("left");
        } else {
            driver.dialogs().get(0).onBackPressed();
        }
        // Whichever way the viewer closes, the main tabs must return before the file is read.
        driver.waitForScreen(PrinodexTabMainActivity.class);
        // For example the download folder, a colon and v1.
        return file.getParent() + ":" + new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadFetchesTheFileWithTheCookiesShowsItAndRecordsIt() throws Exception {
        signIn();
        // Sixteen bytes of content, which the recorded content length must match.
        put("a1", "%PDF-1.4 minutes");
        // The file is saved as minutes.pdf, the name in the filename query parameter.
        download(url("a1?filename=minutes.pdf"), "", "");
        TbsShowFileActivity viewer = driver.waitForScreen(TbsShowFileActivity.class);
        File file = new File(FileUtil.getDownloadFileDir(), "minutes.pdf");
        assertEquals(file.getPath(), viewer.getIntent().getStringExtra("path"));
        assertEquals("%PDF-1.4 minutes", new String(Files.readAllBytes(file.toPath())));
        // X5 has no engine: it offers other apps to open the file
        assertFalse(driver.dialogs().isEmpty());
        FileInfo info = LitePal.where("fileName=?", "minutes.pdf").findFirst(FileInfo.class);
        assertEquals("pdf", info.getFileType());
        assertEquals("16", info.getContentLength());
        assertEquals(file.getPath(), info.getPath());
        // Every request the server logged must carry the session cookie, and there must be at
        // least two.
        for (String[] request : server.downloads()) {
            assertEquals("JSESSIONID=alice-session", request[1]);
        }
        assertTrue(server.downloads().size() >= 2);
    }

    @Test
    public void aDownloadStartedInAPageOpensTheSameWay() throws Exception {
        signIn();
        put("plan.txt", "plan");
        // A download started by the WebView itself, as from a link in a page; the screen it opens
        // carries the cookie as an extra.
        shadowOf(driver.webView()).getDownloadListener().onDownloadStart(url("plan.txt"), "WebView", "", "text/plain", 4);
        OpenFileActivity screen = driver.waitForScreen(OpenFileActivity.class);
        assertEquals("JSESSIONID=alice-session", screen.getIntent().getStringExtra("cookies"));
        assertEquals(FileUtil.getDownloadFileDir() + ":plan", viewed());
    }

    @Test
    public void theTypeComesFromTheGivenNameTheHeaderTheMimeTableOrTheUrl() throws Exception {
        signIn();
        put("v1", "mp4 data");
        // The given filename clip.mp4 outweighs the query's a.pdf, so the video screen opens on
        // the saved clip.mp4.
        download(url("v1?filename=a.pdf"), "", "clip.mp4");
        VideoActivity video = driver.waitForScreen(VideoActivity.class);
        assertEquals(FileUtil.getDownloadFileDir() + "/clip.mp4", video.getIntent().getStringExtra("url"));
        back(video);
        put("chart.png", "png data");
        // With no name given, chart.png?v=1 opens the image preview.
        download(url("chart.png?v=1"), "", "");
        back(driver.waitForScreen(PictureExternalPreviewActivity.class));
        put("notes", "plain notes");
        // With no extension anywhere, the recorded type is the whole name, notes, and the text
        // opens in the viewer.
        download(url("notes"), "", "");
        assertEquals(FileUtil.getDownloadFileDir() + ":plain notes", viewed());
        assertEquals("notes", LitePal.where("url=?", url("notes")).findFirst(FileInfo.class).getFileType());
        put("q1", "%PDF-1.4 agenda");
        // The quotes around agenda.pdf, sent as %22, are dropped from the saved name.
        download(url("q1?filename=%22agenda.pdf%22"), "", "");
        assertEquals(FileUtil.getDownloadFileDir() + ":%PDF-1.4 agenda", viewed());
        FileInfo info = LitePal.where("url=?", url("q1?filename=%22agenda.pdf%22")).findFirst(FileInfo.class);
        assertEquals("agenda.pdf", info.getFileName());
        assertEquals("pdf", info.getFileType());
    }

    @Test
    public void aDownloadedFileIsNotFetchedAgainUnlessItsLengthChangedOrItHasAWatermark() throws Exception {
        signIn();
        put("report.txt", "v1");
        download(url("report.txt"), "", "");
        assertEquals(FileUtil.getDownloadFileDir() + ":v1", viewed());
        put("report.txt", "v2");
        // v1 and v2 are both 2 bytes long, so the file counts as unchanged and the old v1 is
        // shown; "v3 longer" has a new length and is fetched.
        download(url("report.txt"), "", "");
        assertEquals(FileUtil.getDownloadFileDir() + ":v1", viewed());
        put("report.txt", "v3 longer");
        download(url("report.txt"), "", "");
        assertEquals(FileUtil.getDownloadFileDir() + ":v3 longer", viewed());

        // Watermarked files go to the app's private files folder and are fetched every time, so m2
        // replaces m1.
        String secret = driver.app().getFilesDir().getPath();
        put("memo.txt", "m1");
        download(url("memo.txt"), "alice", "");
        assertEquals(secret + ":m1", viewed());
        put("memo.txt", "m2");
        download(url("memo.txt"), "alice", "");
        assertEquals(secret + ":m2", viewed());
        // The watermarked record is kept with status 1.
        assertEquals(1, LitePal.where("fileName=?", "memo.txt").findFirst(FileInfo.class).getStatus());
    }

    @Test
    public void aDownloadedFileDeletedSinceIsFetchedAgain() throws Exception {
        signIn();
        put("plan.txt", "p1");
        download(url("plan.txt"), "", "");
        assertEquals(FileUtil.getDownloadFileDir() + ":p1", viewed());
        // Once the saved file is deleted, the next download fetches it again.
        new File(FileUtil.getDownloadFileDir(), "plan.txt").delete();
        download(url("plan.txt"), "", "");
        assertEquals(FileUtil.getDownloadFileDir() + ":p1", viewed());
    }

    @Test
    public void aWatermarkedDocumentShowsTitledWithItsNameUnderTheWatermark() throws Exception {
        signIn();
        put("b1", "xlsx data");
        // The given filename titles the viewer, the window is marked secure and the watermark view
        // draws the text.
        download(url("b1"), "olga 2026", "budget.xlsx");
        TbsShowFileActivity viewer = driver.waitForScreen(TbsShowFileActivity.class);
        assertNotNull(driver.find("budget.xlsx"));
        assertTrue((viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        View watermark = viewer.findViewById(R.id.watermark_view);
        List<String> drawn = new ArrayList<>();
        // A Canvas subclass that records each drawText call instead of drawing, so the watermark's
        // text can be read.
        watermark.draw(new Canvas(Bitmap.createBitmap(watermark.getWidth(), watermark.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        assertTrue(drawn.contains("olga 2026"));
    }

    @Test
    public void aMissingFileOrAWatermarkedVideoIsRefused() throws Exception {
        signIn();
        // gone.pdf was never put, so the download fails and the app returns to the tabs with the
        // cannot-open toast.
        download(url("gone.pdf"), "", "");
        driver.waitFor("the refusal", () -> driver.top() instanceof PrinodexTabMainActivity
                && "无法打开，请安装支持此文件的应用".equals(driver.lastToast()));
        put("talk.mp4", "mp4 data");
        // A watermarked video is refused as an unsupported type, and nothing is left in private
        // storage.
        download(url("talk.mp4"), "alice", "");
        driver.waitFor("the refusal", () -> driver.top() instanceof PrinodexTabMainActivity
                && driver.lastToast().startsWith("不支持的文件类型"));
        assertFalse(new File(driver.app().getFilesDir(), "talk.mp4").exists());
    }
}
