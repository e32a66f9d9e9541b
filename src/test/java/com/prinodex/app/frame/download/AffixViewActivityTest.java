/*
 * Robolectric tests of AffixViewActivity, the download list, over downloads run by org.wlf
 * FileDownloader against a local CompanyServer or raw sockets. listOf and the last test fill the
 * server's files folder with put, start the downloads and wait for their status codes before
 * opening the screen. row, label and tapRow find a list row by a text inside it, climbing to the
 * lnlyDownloadItem view. The tests cover select all over rows scrolled into view later, a new
 * download's progress keeping a checked row, each row's label and tap action, and deleting
 * everything. Files handed to other apps are read back from driver.external.
 */
package com.prinodex.app.frame.download;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.R;

import companyserver.CompanyServer;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.wlf.filedownloader.DownloadFileInfo;
import org.wlf.filedownloader.FileDownloader;

@RunWith(RobolectricTestRunner.class)
public class AffixViewActivityTest {
    private final AppDriver driver = new AppDriver();
    private CompanyServer server;
    /**
     * Per-test server directory; listOf or the test sets it before put writes into it.
     */
    private File work;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Download URL for a file the server serves from work/files.
     */
    private String url(String name) {
        return "http://localhost:" + server.port() + "/files/" + name;
    }

    private void put(String name) throws Exception {
        new File(work, "files").mkdirs();
        // Each file's content is its own name, so no file is empty.
        Files.write(new File(work, "files/" + name).toPath(), name.getBytes());
    }

    private int status(String url) {
        DownloadFileInfo info = FileDownloader.getDownloadFile(url);
        // -1 when the downloader has no record of the URL; otherwise the status code the tests
        // compare.
        return info == null ? -1 : info.getStatus();
    }

    private String label(String name) {
        View row = row(name);
        return ((android.widget.TextView) row.findViewById(R.id.tvText)).getText().toString();
    }

    private View row(String name) {
        View view = driver.find(name);
        // Precondition: the name is shown inside a download row, since the climb stops only at
        // that row's id.
        while (view.getId() != R.id.lnlyDownloadItem) {
            view = (View) view.getParent();
        }
        return view;
    }

    private void tapRow(String name) {
        row(name).performClick();
        driver.settle();
    }

    /** The system is asked to show the file with another app. */
    private void shown(String name) {
        // Only the newest intent sent out counts, and its path must end in /download/ and the
        // name, so an earlier shown file can't satisfy the wait.
        driver.waitFor(name + " shown", () -> !driver.external.isEmpty()
                && driver.external.get(driver.external.size() - 1).getData().getPath().endsWith("/download/" + name));
    }

    /** These files downloaded, and the list open on them. */
    private void listOf(int files) throws Exception {
        work = new File("target/test-server/" + System.nanoTime());
        server = CompanyServer.start(0, work);
        // Real time runs so the downloader's threads progress while the test waits.
        driver.clockRuns = true;
        driver.agreeAndPointAt(server);
        for (int i = 0; i < files; i++) {
            put("f" + i + ".txt");
            FileDownloader.start(url("f" + i + ".txt"));
        }
        // Waits until exactly that many downloads have status 5, the status a.txt and c.txt reach
        // in the last test.
        driver.waitFor("the downloads", () -> FileDownloader.getDownloadFiles().stream().filter(f -> f.getStatus() == 5).count() == files);
        driver.start(new Intent(driver.app(), AffixViewActivity.class), -1);
    }

    /** Answers one download a little every 100 ms for about 10 s. */
    private static void trickle(ServerSocket server) {
        // Sends a header announcing 1,000,000 bytes, then 100 chunks of 100 bytes 100 ms apart:
        // 10,000 bytes over about 10 s, so the download stays in progress; a failed write ends it.
        try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
            out.write("HTTP/1.1 200 OK\r\nContent-Length: 1000000\r\n\r\n".getBytes());
            for (int i = 0; i < 100; i++) {
                out.write(new byte[100]);
                out.flush();
                Thread.sleep(100);
            }
        } catch (Exception e) {
            // the download was stopped
        }
    }

    @Test
    public void selectAllTakesInRowsShownOnlyAfterwards() throws Exception {
        listOf(15);
        // Fifteen rows don't fit the screen, so f14.txt has no view until it is scrolled to.
        assertNull(driver.find("f14.txt"));
        driver.tap("全选");
        // Every row is scrolled into view after the select-all tap, and the delete must still
        // empty the whole list, so rows bound only afterwards count as selected.
        for (int i = 0; i < 15; i++) {
            String name = "f" + i + ".txt";
            ((ListView) driver.find("lvDownloadFileList")).setSelection(i);
            driver.waitFor(name, () -> driver.find(name) != null);
        }
        driver.tap("删除");
        driver.waitFor("the empty list", () -> FileDownloader.getDownloadFiles().isEmpty());
    }

    @Test
    public void aNewDownloadsProgressKeepsTheSelection() throws Exception {
        listOf(1);
        // Checks the only finished row, then starts a slow download whose progress refreshes the
        // list.
        row("f0.txt").findViewById(R.id.cbSelect).performClick();
        try (ServerSocket slow = new ServerSocket(0)) {
            new Thread(() -> trickle(slow)).start();
            String url = "http://localhost:" + slow.getLocalPort() + "/slow.bin";
            FileDownloader.start(url);
            driver.waitFor("its row", () -> driver.find("slow.bin") != null);
            // Paused inside the try, before the socket closes, so the download stops at the app's
            // request.
            FileDownloader.pause(url);
        }
        // After those refreshes the check mark and the operation bar remain.
        assertTrue(((CheckBox) row("f0.txt").findViewById(R.id.cbSelect)).isChecked());
        assertEquals(View.VISIBLE, driver.find("lnlyOperation").getVisibility());
    }

    @Test
    public void theDownloadListPausesStartsRestartsOpensAndDeletes() throws Exception {
        work = new File("target/test-server/" + System.nanoTime());
        server = CompanyServer.start(0, work);
        driver.clockRuns = true;
        driver.agreeAndPointAt(server);
        put("a.txt");
        put("c.txt");
        FileDownloader.start(url("a.txt"));
        FileDownloader.start(url("b.txt"));
        FileDownloader.start(url("c.txt"));
        // b.txt was never put, so its download ends at status 7, while a.txt and c.txt reach 5.
        driver.waitFor("the downloads", () -> status(url("a.txt")) == 5 && status(url("b.txt")) == 7 && status(url("c.txt")) == 5);
        // Removes c.txt's file without the downloader's knowledge.
        new File(FileDownloader.getDownloadFile(url("c.txt")).getFilePath()).delete();
        // the app starts again: c.txt is known to be missing
        driver.app().onTerminate();
        // Terminating and re-initialising the app makes the downloader meet its records again with
        // c.txt's file gone.
        driver.app().initApp();
        // Nothing ever accepts on this socket, so the download's request hangs and it waits at
        // status 2.
        try (ServerSocket silent = new ServerSocket(0)) {
            String stalled = "http://localhost:" + silent.getLocalPort() + "/d.bin";
            FileDownloader.start(stalled);
            driver.waitFor("the stalled download", () -> status(stalled) == 2);
            driver.start(new Intent(driver.app(), AffixViewActivity.class), -1);
            // Labels per state: done for a.txt, failed for b.txt, unknown for c.txt with its
            // missing file.
            assertEquals("已完成", label("a.txt"));
            assertEquals("下载失败", label("b.txt"));
            assertEquals("未知", label("c.txt"));

            // Tapping a running row pauses it.
            tapRow("d.bin");
            assertEquals("已暂停", label("d.bin"));
            // Closing the socket ends the hung request, after which the pause settles at status 6.
            silent.close();
            driver.waitFor("the pause", () -> status(stalled) == 6);
        }
        // Tapping a finished row sends it to another app with a text/plain type.
        tapRow("a.txt");
        shown("a.txt");
        assertEquals("text/plain", driver.external.get(driver.external.size() - 1).getType());
        // With b.txt now on the server, a tap on the failed row fetches it again and shows it.
        put("b.txt");
        tapRow("b.txt");
        shown("b.txt");
        // A row whose file is missing asks for confirmation; confirming fetches c.txt again and
        // shows it.
        tapRow("c.txt");
        driver.tap("确定");
        shown("c.txt");

        driver.tap("全选");
        driver.tap("删除");
        driver.waitFor("the empty list", () -> FileDownloader.getDownloadFiles().isEmpty());
        assertEquals("已删除", driver.lastToast());
        assertNull(driver.find("a.txt"));
        // Deleting removes the files as well, leaving the download folder empty.
        assertEquals(0, new File(driver.app().getExternalFilesDir(null), "download").list().length);
    }
}
