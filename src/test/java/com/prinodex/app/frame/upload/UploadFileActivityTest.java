/*
 * Robolectric tests that drive the upload queue screen through page commands sent with d.js. Each
 * test gets a freshly started CompanyServer and a signed-in phone in signIn, and stop shuts the
 * server down afterwards. The tests write real PNG files into the upload directory and queue them
 * in UploadMediaManager, then open the list. They check the rows, the preview intent, the uploads
 * the server recorded, and the queue size the uploadInfo command reports. The failure tests stop
 * the server and restart it on the same port. Two tests call UploadAdapter and previewImage
 * directly.
 */
package com.prinodex.app.frame.upload;

import static com.prinodex.app.frame.web.upload.MediaJobs.ask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.luck.picture.lib.PictureExternalPreviewActivity;
import com.luck.picture.lib.entity.LocalMedia;
import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.map.gaode.MapDevice;
import com.prinodex.app.frame.upload.manager.UploadMediaManager;
import com.prinodex.app.frame.upload.model.UploadMediaFile;
import com.prinodex.app.frame.upload.model.UploadTask;
import com.prinodex.app.frame.util.FileUtil;
import com.prinodex.app.frame.web.upload.MediaJobs;

import companyserver.CompanyServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadFileActivityTest {
    /**
     * Replaced by a restarted instance in the failure tests, so stop shuts down whichever server
     * is current at the end.
     */
    private CompanyServer server;
    private MapDevice phone;
    /**
     * Driver of the signed-in phone; every screen, tap and page command below goes through it.
     */
    private AppDriver d;

    @Before
    public void signIn() throws Exception {
        server = AppDriver.startServer();
        // Needs the started server, so the order of these two calls matters.
        phone = MediaJobs.signedIn(server);
        d = phone.d;
    }

    @After
    public void stop() {
        server.stop();
    }

    /** A picture taken earlier and queued, as the photo and signature jobs leave it. */
    private File queued(String name, String type) throws Exception {
        // Kept under the upload directory because the preview check rebuilds each path as that
        // directory plus the row's name.
        File file = new File(FileUtil.getUploadFileDir(), name);
        // A fresh sandbox may lack the directory; the return value is ignored because the stream
        // below fails anyway if it is still missing.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // A real 40x30 image, so the preview and the upload both get a decodable file rather
            // than an empty one.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The media id is "m-" plus the name, which is the id the server-side assertions look for.
        UploadMediaManager.getInstance(d.app()).add2Queue(new UploadMediaFile("m-" + name, type, file.getPath(), ""));
        return file;
    }

    private String queueSize() {
        // The callback id 'q' reappears in the answer, whose "size" is the number of files still
        // queued.
        return ask(d, "[{\"mode\":\"uploadInfo\",\"callbackid\":\"q\"}]");
    }

    private List<String> rows() {
        // Read from whatever screen is on top, so this is called only while the upload list is
        // showing.
        ListView list = d.top().findViewById(R.id.file_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // The row assertions expect the bare file name here, even though the full path was
            // queued.
            names.add(((UploadTask) list.getItemAtPosition(i)).getMediaFile().getFilePathname());
        }
        return names;
    }

    @Test
    public void uploadFileActivityShowsPreviewsAndUploadsEveryQueuedFile() throws Exception {
        for (String name : new String[] {"IMG_1.png", "IMG_2.png", "IMG_3.png", "WRITE_4.png"}) {
            // The "IMG" prefix selects the photo type and anything else the sign type, giving
            // three photos and one signature.
            queued(name, name.startsWith("IMG") ? "photo" : "sign");
        }
        // With no type given, the screen is expected to list files of every type.
        d.js("[{\"mode\":\"uploadFileActivity\"}]");
        d.waitForScreen(UploadFileActivity.class);
        List<String> rows = rows();
        // Compared as sorted sets because the test does not fix the row order.
        assertEquals(new TreeSet<>(Arrays.asList("IMG_1.png", "IMG_2.png", "IMG_3.png", "WRITE_4.png")), new TreeSet<>(rows));

        ListView list = d.top().findViewById(R.id.file_list);
        // Child, position and id are all 2; the preview must open at that same position.
        list.performItemClick(list.getChildAt(2), 2, 2);
        Intent preview = d.waitForScreen(PictureExternalPreviewActivity.class).getIntent();
        assertEquals(2, preview.getIntExtra("position", -1));
        List<String> shown = new ArrayList<>();
        // The preview receives every row's picture, not only the tapped one.
        for (LocalMedia media : preview.<LocalMedia>getParcelableArrayListExtra("previewSelectList")) {
            shown.add(media.getPath());
        }
        // Index 3 of the preview matches row 3, so the preview list keeps the row order.
        assertEquals(FileUtil.getUploadFileDir() + "/" + rows.get(3), shown.get(3));
        d.top().finish();
        // The earlier list reference is reused below, so this relies on the same upload screen
        // coming back.
        d.waitForScreen(UploadFileActivity.class);

        // Taken before the upload so its final state can still be read after the screen has
        // closed.
        UploadTask last = (UploadTask) list.getItemAtPosition(3);
        d.tap("btn_right");
        // The screen closes itself once every row is done, and that is the signal awaited here.
        d.waitFor("every file sent", () -> !(d.top() instanceof UploadFileActivity));
        assertEquals("上传完成", d.lastToast());
        assertTrue(last.isCompleted() && last.getProgress() == 100);
        TreeSet<String> sent = new TreeSet<>();
        // Each upload is reduced to "mediaId type fileName", so the set shows every file arriving
        // with its own type and name.
        for (CompanyServer.Upload upload : server.uploads()) {
            sent.add(upload.mediaId + " " + upload.type + " " + upload.fileName);
        }
        assertEquals(new TreeSet<>(Arrays.asList("m-IMG_1.png photo IMG_1.png", "m-IMG_2.png photo IMG_2.png",
                "m-IMG_3.png photo IMG_3.png", "m-WRITE_4.png sign WRITE_4.png")), sent);
        // A size of 0 shows that the sent files are removed from the queue.
        assertEquals("javascript:mobile.onNativeResult('q',{\"size\":0})", queueSize());
    }

    @Test
    public void openUploadFileManagerListsAndUploadsOneTypeOnly() throws Exception {
        queued("IMG_1.png", "photo");
        queued("WRITE_2.png", "sign");
        // The type field restricts both the list and the upload to signature files.
        d.js("[{\"mode\":\"openUploadFileManager\",\"type\":\"sign\"}]");
        d.waitForScreen(UploadFileActivity.class);
        assertEquals(Arrays.asList("WRITE_2.png"), rows());
        d.tap("btn_right");
        d.waitFor("the file sent", () -> !(d.top() instanceof UploadFileActivity));
        assertEquals(1, server.uploads().size());
        assertEquals("m-WRITE_2.png", server.uploads().get(0).mediaId);
        // A size of 1 is the photo, which this screen neither listed nor sent.
        assertEquals("javascript:mobile.onNativeResult('q',{\"size\":1})", queueSize());
    }

    @Test
    public void aFailedUploadLeavesTheFileQueuedForTheNextTry() throws Exception {
        queued("IMG_1.png", "photo");
        // Saved so the restarted server answers at the address the app was configured with.
        int port = server.port();
        server.stop();
        d.js("[{\"mode\":\"uploadFileActivity\"}]");
        d.waitForScreen(UploadFileActivity.class);
        d.tap("btn_right");
        // The test waits for the dialogs to close and takes that as the end of the failed attempt.
        d.waitFor("the failure", () -> d.dialogs().isEmpty());
        d.top().onBackPressed();
        d.settle();
        // The file stays queued after the failed send.
        assertEquals("javascript:mobile.onNativeResult('q',{\"size\":1})", queueSize());

        // A new storage directory, so the restarted server holds no earlier uploads and get(0)
        // below is this retry.
        server = CompanyServer.start(port, new File("target/test-server/" + System.nanoTime()));
        d.js("[{\"mode\":\"uploadFileActivity\"}]");
        d.waitForScreen(UploadFileActivity.class);
        d.tap("btn_right");
        d.waitFor("the file sent", () -> !(d.top() instanceof UploadFileActivity));
        assertEquals("m-IMG_1.png", server.uploads().get(0).mediaId);
        assertEquals("javascript:mobile.onNativeResult('q',{\"size\":0})", queueSize());
    }

    @Test
    public void aFailedUploadEndsSoTheNextTryRunsAfterLeavingByTheArrow() throws Exception {
        queued("IMG_1.png", "photo");
        int port = server.port();
        server.stop();
        d.js("[{\"mode\":\"uploadFileActivity\"}]");
        d.waitForScreen(UploadFileActivity.class);
        d.tap("btn_right");
        d.waitFor("the failure", () -> d.dialogs().isEmpty());
        // The screen is left by the arrow instead of by back; the retry passes only if the failed
        // run has fully ended.
        d.tap("left");

        server = CompanyServer.start(port, new File("target/test-server/" + System.nanoTime()));
        d.js("[{\"mode\":\"uploadFileActivity\"}]");
        d.waitForScreen(UploadFileActivity.class);
        d.tap("btn_right");
        d.waitFor("the file sent", () -> !(d.top() instanceof UploadFileActivity));
        assertEquals("m-IMG_1.png", server.uploads().get(0).mediaId);
    }

    @Test
    public void aRowHiddenAfterItsUploadShowsTheTaskItIsReusedFor() throws Exception {
        // Both tasks share one file and differ only in their completed flag and progress.
        UploadMediaFile file = new UploadMediaFile("m", "photo", "IMG_1.png", "");
        UploadTask sent = new UploadTask(true, 0, file);
        sent.setProgress(100);
        UploadTask next = new UploadTask(false, 1, file);
        next.setProgress(50);
        UploadAdapter adapter = new UploadAdapter(d.app(), Arrays.asList(sent, next), R.layout.item_upload);
        ListView list = new ListView(d.app());
        // A null convert view makes the adapter build a new row, here for the finished task.
        View row = adapter.getView(0, null, list);
        // Runs two seconds of queued main-thread work, so delayed hiding of the finished row takes
        // effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, row.getVisibility());
        // The same row view is handed back for the unfinished task, as a ListView does when
        // scrolling.
        adapter.getView(1, row, list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, row.getVisibility());
        // Alpha and translation are expected back at their resting values too, not only the
        // visibility.
        assertEquals(1f, row.getAlpha(), 0f);
        assertEquals(0f, row.getTranslationX(), 0f);
    }

    @Test
    public void previewImageShowsTheGivenPicturesFromTheGivenOne() throws Exception {
        // A remote picture on the test server, expected to reach the preview unchanged.
        String remote = "http://localhost:" + server.port() + "/files/a.png";
        d.js("[{\"mode\":\"previewImage\",\"current\":1,\"urls\":[\"" + remote + "\","
                + "\"http://prinodex_native_image/file:///data/upload/IMG_1.png\"]}]");
        Intent preview = d.waitForScreen(PictureExternalPreviewActivity.class).getIntent();
        assertEquals(1, preview.getIntExtra("position", -1));
        List<String> shown = new ArrayList<>();
        for (LocalMedia media : preview.<LocalMedia>getParcelableArrayListExtra("previewSelectList")) {
            shown.add(media.getPath());
        }
        assertEquals(Arrays.asList(remote, "/data/upload/IMG_1.png"), shown);
    }
}
