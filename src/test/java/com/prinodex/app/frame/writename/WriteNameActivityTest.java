/*
 * Draws a signature on the pad of WriteNameActivity through the bridge and checks what the page
 * gets back. With writenameAndUpload the drawing goes to the CompanyServer, and the answer carries
 * its media id, server location and a base64 PNG, or failed when the server is down. With
 * writename the drawing is only queued locally and counted by uploadInfo until delImg or
 * deleteimage removes it. signIn gives each test a fresh server and a phone signed in as Alice,
 * and stop stops the server. NATIVE graphics mode draws real pixels, so the uploaded bitmap can be
 * read back.
 */
package com.prinodex.app.frame.writename;

import static com.prinodex.app.frame.web.upload.MediaJobs.answer;
import static com.prinodex.app.frame.web.upload.MediaJobs.answerJson;
import static com.prinodex.app.frame.web.upload.MediaJobs.ask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.map.gaode.MapDevice;
import com.prinodex.app.frame.util.FileUtil;
import com.prinodex.app.frame.web.upload.MediaJobs;

import companyserver.CompanyServer;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WriteNameActivityTest {
    private CompanyServer server;
    private MapDevice phone;
    private AppDriver d;

    @Before
    public void signIn() throws Exception {
        server = AppDriver.startServer();
        phone = MediaJobs.signedIn(server);
        d = phone.d;
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The person signs with one stroke across the middle of the pad and commits. */
    private JSONObject sign(String command, String callbackId) throws Exception {
        d.js("[{\"mode\":\"" + command + "\",\"callbackid\":\"" + callbackId + "\",\"type\":\"sign\"}]");
        View pad = d.waitForScreen(WriteNameActivity.class).findViewById(R.id.paint);
        // The stroke stays on the pad's middle row. With a width of 400 it goes down at 100, moves
        // through 110 to 200, and lifts at 300.
        long time = SystemClock.uptimeMillis();
        int y = pad.getHeight() / 2;
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, pad.getWidth() / 4f, y, 0));
        // The tenth move ends exactly at half width, so the stroke covers the pad's center pixel
        // that the upload test expects to be black.
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(time, time + i, MotionEvent.ACTION_MOVE, pad.getWidth() * (10 + i) / 40f, y, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 11, MotionEvent.ACTION_UP, pad.getWidth() * 3 / 4f, y, 0));
        // Committing sends the drawing; the answer arrives asynchronously, so the method waits for
        // the callback id before parsing it.
        d.tap("ib_commit");
        d.waitFor("the answer", () -> answer(d, callbackId) != null);
        return answerJson(d, callbackId);
    }

    @Test
    public void writenameAndUploadSendsTheSignature() throws Exception {
        JSONObject answer = sign("writenameAndUpload", "w1");

        // The answer's mediaid and location must match the first upload the server recorded.
        CompanyServer.Upload upload = server.uploads().get(0);
        assertEquals("success", answer.getString("result"));
        assertEquals("sign", upload.type);
        assertEquals(upload.mediaId, answer.getString("mediaid"));
        assertEquals("http://localhost:" + server.port() + "/files/" + upload.file.getName(), answer.getString("location"));
        assertTrue(answer.getString("fileBase64").startsWith("data:image/png;base64,iVBORw0KGgo"));
        Bitmap sent = BitmapFactory.decodeFile(upload.file.getPath());
        // The stroke crosses the center, so that pixel is black, while a pixel near the bottom
        // edge keeps the white background.
        assertEquals(Color.BLACK, sent.getPixel(sent.getWidth() / 2, sent.getHeight() / 2));
        assertEquals(Color.WHITE, sent.getPixel(sent.getWidth() / 2, sent.getHeight() - 3));
    }

    @Test
    public void aFailedUploadAnswersFailed() throws Exception {
        // The server is stopped before signing, so the upload fails and the answer holds only the
        // result field.
        server.stop();
        assertEquals("{\"result\":\"failed\"}", sign("writenameAndUpload", "w3").toString());
    }

    @Test
    public void aQueuedSignatureIsCountedAndDroppedOnRequest() throws Exception {
        String location = sign("writename", "w2").getString("location");
        // writename answers with a local native-image URL in the upload folder, and nothing
        // reaches the server.
        assertTrue(location, location.startsWith("http://prinodex_native_image/file://" + FileUtil.getUploadFileDir() + "/WRITE_"));
        assertEquals(0, server.uploads().size());
        // uploadInfo counts queued files per type: one sign, zero photo; after delImg, a query
        // without a type gives zero.
        assertEquals("javascript:mobile.onNativeResult('u1',{\"size\":1})",
                ask(d, "[{\"mode\":\"uploadInfo\",\"callbackid\":\"u1\",\"type\":\"sign\"}]"));
        assertEquals("javascript:mobile.onNativeResult('u2',{\"size\":0})",
                ask(d, "[{\"mode\":\"uploadInfo\",\"callbackid\":\"u2\",\"type\":\"photo\"}]"));

        d.js("[{\"mode\":\"delImg\",\"delUrl\":\"" + location + "\"}]");
        assertEquals("javascript:mobile.onNativeResult('u3',{\"size\":0})",
                ask(d, "[{\"mode\":\"uploadInfo\",\"callbackid\":\"u3\"}]"));

        // The pad's own drawing stays in its folder until the page asks to clear the images.
        assertEquals(1, new File(FileUtil.getWriteNameFileDir()).list().length);
        d.js("[{\"mode\":\"deleteimage\"}]");
        assertEquals(0, new File(FileUtil.getWriteNameFileDir()).list().length);
    }
}
