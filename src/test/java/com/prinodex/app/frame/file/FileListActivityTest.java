/*
 * Robolectric tests of FileListActivity, the manager of downloaded files. signIn logs in and saves
 * three files with their LitePal FileInfo records: two in the download folder and one with status
 * 1 in the app's private files folder. The tests reach the list through the page's
 * openDownloadFileManager call or the tab menu, then tap rows and the open, share, edit,
 * select-all and delete buttons. They check that only the two public files are listed, that they
 * open in the X5 viewer or go out through the file provider, and that a delete removes file and
 * record. They also check that leaving mid-delete throws nothing and that a file gone from disk is
 * dropped.
 */
package com.prinodex.app.frame.file;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.LoginSteps;
import com.prinodex.app.frame.download.model.FileInfo;
import com.prinodex.app.frame.util.FileUtil;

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
public class FileListActivityTest {
    private final AppDriver driver = new AppDriver();
    private CompanyServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signed in, on the main tabs, with files downloaded earlier (a watermarked one among them). */
    private void signIn() throws Exception {
        driver.grantPermissions();
        server = LoginSteps.logIn(driver, "alice");
        // The two public files share the download folder; the private one, with status 1, must not
        // be listed.
        downloaded("a.pdf", FileUtil.getDownloadFileDir(), 0);
        downloaded("b.txt", FileUtil.getDownloadFileDir(), 0);
        downloaded("secret.doc", driver.app().getFilesDir().getPath(), 1);
    }

    private void downloaded(String name, String dir, int status) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), name.getBytes());
        FileInfo info = new FileInfo();
        info.setFileName(name);
        // The type is the text after the first dot, so a.pdf gives pdf; with no dot, indexOf gives
        // -1, plus 1 is 0, and the type is the whole name.
        info.setFileType(name.substring(name.indexOf('.') + 1));
        info.setPath(file.getPath());
        // The URL is never fetched here, so nothing has to serve it.
        info.setUrl("http://localhost/files/" + name);
        info.setStatus(status);
        info.setDownloadTime(1);
        info.save();
    }

    /** Taps the row of a list that shows the text. */
    private void tapRow(View root, String name) {
        View view = AppDriver.findText(root, name);
        // Climbs until the parent is the ListView, so the view ends as the row item however deep
        // the text sits.
        while (!(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        ListView list = (ListView) view.getParent();
        int position = list.getPositionForView(view);
        // performItemClick runs the list's item click listener with this position and id, as a
        // real tap would.
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        driver.settle();
    }

    private void tapRow(String name) {
        // Searches the whole window of the top activity.
        tapRow(driver.top().getWindow().getDecorView(), name);
    }

    @Test
    public void theFileManagerOpensSharesAndDeletesTheDownloadedFiles() throws Exception {
        signIn();
        driver.js("[{\"mode\":\"openDownloadFileManager\"}]");
        driver.waitFor("the list", () -> driver.top() instanceof FileListActivity && driver.find("a.pdf") != null);
        // The private file with status 1 is left out of the list.
        assertNull(driver.find("secret.doc"));
        tapRow("a.pdf");
        driver.tap("打开");
        TbsShowFileActivity viewer = driver.waitForScreen(TbsShowFileActivity.class);
        assertEquals(new File(FileUtil.getDownloadFileDir(), "a.pdf").getPath(), viewer.getIntent().getStringExtra("path"));
        // the person closes X5's offer of other apps, and the viewer with it
        driver.dialogs().get(0).onBackPressed();
        driver.waitForScreen(FileListActivity.class);

        tapRow("b.txt");
        driver.tap("分享");
        // The newest external intent wraps the send intent in EXTRA_INTENT, the way a chooser
        // does.
        Intent share = driver.external.get(driver.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The file goes out as a content URI under the file provider's external_files path, not as
        // a file path.
        assertEquals("content://com.prinodex.app.frame.fileprovider/external_files/download/b.txt",
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        driver.tap("编辑");
        driver.tap("全选");
        driver.tap("删除");
        driver.tap("确定");
        driver.waitFor("the empty list", () -> driver.find("a.pdf") == null);
        assertEquals(View.VISIBLE, driver.find("iv_nofile").getVisibility());
        // After select all and delete, only the private record remains.
        assertEquals("secret.doc", LitePal.findAll(FileInfo.class).get(0).getFileName());
        assertFalse(new File(FileUtil.getDownloadFileDir(), "a.pdf").exists());
        assertFalse(new File(FileUtil.getDownloadFileDir(), "b.txt").exists());
    }

    /** The person confirms a delete and leaves at once: the delete ends without a crash. */
    @Test
    public void leavingWhileADeleteRunsEndsItQuietly() throws Exception {
        signIn();
        driver.js("[{\"mode\":\"openDownloadFileManager\"}]");
        driver.waitFor("the list", () -> driver.top() instanceof FileListActivity && driver.find("a.pdf") != null);
        driver.tap("编辑");
        driver.tap("全选");
        driver.tap("删除");
        List<Throwable> crashes = new ArrayList<>();
        // A handler that collects uncaught exceptions replaces the default one, which finally
        // restores for later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // Confirming and finishing at once leaves the delete running after the screen is gone.
            driver.find("确定").performClick();
            driver.top().finish();
            driver.waitFor("the files deleted", () -> !new File(FileUtil.getDownloadFileDir(), "b.txt").exists());
            driver.settle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // An empty list prints as [], so any crash shows its exception in the failure message.
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void theTabMenuOpensItAndAFileGoneIsDropped() throws Exception {
        signIn();
        // right opens the tabs' popup menu, and the row is tapped inside the popup's own view.
        driver.tap("right");
        tapRow(shadowOf(driver.app()).getLatestPopupWindow().getContentView(), "附件管理");
        driver.waitFor("the list", () -> driver.top() instanceof FileListActivity && driver.find("b.txt") != null);
        // Open with nothing selected only shows a toast asking to pick a file.
        driver.tap("打开");
        assertEquals("请选择一个文件", driver.lastToast());
        // With b.txt gone from disk, opening it gives the file-missing toast and removes its row
        // and record, while a.pdf stays.
        new File(FileUtil.getDownloadFileDir(), "b.txt").delete();
        tapRow("b.txt");
        driver.tap("打开");
        assertEquals("文件不存在", driver.lastToast());
        driver.waitFor("the row gone", () -> driver.find("b.txt") == null);
        assertNotNull(driver.find("a.pdf"));
        assertNull(LitePal.where("fileName=?", "b.txt").findFirst(FileInfo.class));
    }
}
