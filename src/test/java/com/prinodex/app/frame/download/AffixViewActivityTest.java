package com.prinodex.app.frame.download;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.R;

import companyserver.CompanyServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.wlf.filedownloader.FileDownloader;

@RunWith(RobolectricTestRunner.class)
public class AffixViewActivityTest {
    private final AppDriver driver = new AppDriver();
    private CompanyServer server;
    private File work;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private String url(String name) {
        return "http://localhost:" + server.port() + "/files/" + name;
    }

    private void put(String name, String text) throws Exception {
        new File(work, "files").mkdirs();
        Files.write(new File(work, "files/" + name).toPath(), text.getBytes());
    }

    private void tapRow(String name) {
        View view = driver.find(name);
        while (view.getId() != R.id.lnlyDownloadItem) {
            view = (View) view.getParent();
        }
        view.performClick();
        driver.settle();
    }

    @Test
    public void explore() throws Exception {
        work = new File("target/test-server/" + System.nanoTime());
        server = CompanyServer.start(0, work);
        driver.clockRuns = true;
        driver.agreeAndPointAt(server);
        put("a.txt", "alpha");
        FileDownloader.start(url("a.txt"));
        FileDownloader.start(url("b.txt"));
        driver.waitFor("done", () -> FileDownloader.getDownloadFile(url("a.txt")).getStatus() == 5 && FileDownloader.getDownloadFile(url("b.txt")).getStatus() == 7);
        driver.start(new Intent(driver.app(), AffixViewActivity.class), -1);
        driver.settle();
        System.out.println("AFFIX " + driver.describe());
        put("b.txt", "bravo");
        tapRow("b.txt");
        driver.settle(1500);
        System.out.println("AFTER B " + driver.describe() + " toast=" + driver.lastToast() + " ext=" + driver.external);
        tapRow("a.txt");
        System.out.println("AFTER A " + driver.describe() + " toast=" + driver.lastToast() + " ext=" + driver.external);
        driver.tap("全选");
        System.out.println("ALL " + driver.describe());
        driver.tap("删除");
        driver.settle(1000);
        System.out.println("DEL " + driver.describe() + " toast=" + driver.lastToast() + " files=" + FileDownloader.getDownloadFiles().size());
    }
}
