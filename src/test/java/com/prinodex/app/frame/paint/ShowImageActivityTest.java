package com.prinodex.app.frame.paint;

import static com.prinodex.app.frame.web.upload.MediaJobs.answer;
import static com.prinodex.app.frame.web.upload.MediaJobs.answerJson;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceResponse;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.PictureSelectorActivity;
import com.luck.picture.lib.entity.LocalMedia;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.map.gaode.MapDevice;
import com.prinodex.app.frame.camerax.CameraXActivity;
import com.prinodex.app.frame.util.FileUtil;
import com.prinodex.app.frame.web.upload.MediaJobs;

import companyserver.CompanyServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowImageActivityTest {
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

    private ShowImageActivity photoShown() {
        d.waitFor("the photo", () -> d.top() instanceof ShowImageActivity
                && ((android.widget.ImageView) d.top().findViewById(R.id.iv)).getDrawable() != null);
        return (ShowImageActivity) d.top();
    }

    @Test
    public void cameraAndUploadTakesAPhotoWithTheAppCameraStampsAndUploadsIt() throws Exception {
        d.js("[{\"mode\":\"cameraAndUpload\",\"callbackid\":\"p1\",\"type\":\"repair\",\"chooseType\":\"camera\",\"addQRCode\":true}]");
        d.tap("拍照");
        d.waitForScreen(CameraXActivity.class);
        d.tap("take_picture");
        photoShown();
        d.tap("保存");
        phone.waitFor("the answer", () -> answer(d, "p1") != null);

        JSONObject answer = answerJson(d, "p1");
        assertEquals(1, server.uploads().size());
        CompanyServer.Upload upload = server.uploads().get(0);
        assertEquals("success", answer.getString("result"));
        assertEquals("repair", upload.type);
        assertEquals(upload.mediaId, answer.getString("mediaid"));
        assertEquals("http://localhost:" + server.port() + "/files/" + upload.file.getName(), answer.getString("location"));
        assertTrue(upload.file.getName().startsWith(answer.getString("attachid") + "_IMG_"));
        byte[] sent = Files.readAllBytes(upload.file.toPath());
        assertEquals("data:image/png;base64," + Base64.encodeToString(sent, Base64.NO_WRAP), answer.getString("fileBase64"));
        // The stamp: time, user and place, written on the picture, in its QR code and after its end.
        String tail = new String(sent, "UTF-8");
        assertTrue(tail, tail.contains("\"time\":\"20") && tail.contains("\"author\":\"Alice\"") && tail.contains("\"coord\":\"30.2"));
        Bitmap picture = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        int side = Math.min(picture.getWidth(), picture.getHeight()) / 4;
        assertTrue(darkPixels(picture, 0, picture.getHeight() - side, side) > side);
        assertEquals(0, darkPixels(picture, picture.getWidth() - side, picture.getHeight() - side, side));
    }

    /** The black pixels in a side x side square: the QR code's modules on a grey photo. */
    private static int darkPixels(Bitmap picture, int left, int top, int side) {
        int dark = 0;
        for (int x = left; x < left + side; x++) {
            for (int y = top; y < top + side; y++) {
                dark += Color.red(picture.getPixel(x, y)) < 40 ? 1 : 0;
            }
        }
        return dark;
    }

    @Test
    public void cameraWithTheSystemCameraQueuesThePhotoThatThePageShowsFromDisk() throws Exception {
        AppConfig.getInstance().saveValue("PROP_CAMERA", "system");
        d.js("[{\"mode\":\"camera\",\"callbackid\":\"p2\",\"type\":\"repair\"}]");
        d.tap("拍照");
        // The camera app writes its picture where it was asked to and answers OK.
        Intent capture = d.external.get(d.external.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap shot = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);
        try (OutputStream out = d.app().getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(d.top()).receiveResult(capture, Activity.RESULT_OK, null);
        photoShown();
        d.tap("保存");
        phone.waitFor("the answer", () -> answer(d, "p2") != null);

        JSONObject answer = answerJson(d, "p2");
        String location = answer.getString("location");
        assertTrue(location, location.startsWith("http://prinodex_native_image/file://" + FileUtil.getUploadFileDir() + "/IMG_"));
        assertEquals("", answer.getString("attachid"));
        assertEquals(0, server.uploads().size());
        assertEquals("{\"size\":1}", MediaJobs.ask(d, "[{\"mode\":\"uploadInfo\",\"callbackid\":\"u\"}]")
                .replace("javascript:mobile.onNativeResult('u',", "").replace(")", ""));
        WebResourceResponse served = shadowOf(d.webView()).getWebViewClient().shouldInterceptRequest(d.webView(), location);
        byte[] file = Files.readAllBytes(new File(location.substring("http://prinodex_native_image/file://".length())).toPath());
        assertEquals("image/png", served.getMimeType());
        assertArrayEquals(file, served.getData().readAllBytes());
        Bitmap picture = BitmapFactory.decodeByteArray(file, 0, file.length);
        int bottom = picture.getPixel(picture.getWidth() / 2, picture.getHeight() - 2);
        assertTrue(Color.blue(bottom) > 240 && Color.red(bottom) < 15);
    }

    @Test
    public void anAlbumPhotoIsDoodledAndUploaded() throws Exception {
        d.js("[{\"mode\":\"cameraAndUpload\",\"callbackid\":\"p3\",\"type\":\"repair\",\"chooseType\":\"album\"}]");
        assertNull(d.find("拍照"));
        d.tap("相册");
        // The person picks a picture in the album, which hands back its compressed copy.
        Activity album = d.top();
        assertEquals(PictureSelectorActivity.class, album.getClass());
        File picked = new File(d.app().getCacheDir(), "picked.jpg");
        Bitmap grey = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.GRAY);
        try (OutputStream out = new FileOutputStream(picked)) {
            grey.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        LocalMedia media = new LocalMedia();
        media.setPath(picked.getPath());
        media.setCompressed(true);
        media.setCompressPath(picked.getPath());
        album.setResult(Activity.RESULT_OK, PictureSelector.putIntentResult(new ArrayList<>(Collections.singletonList(media))));
        album.finish();
        photoShown();
        d.tap("rb_paint");
        PaintAcitivty paint = d.waitForScreen(PaintAcitivty.class);
        View pad = paint.findViewById(R.id.myPaints);
        d.tap("black");
        stroke(pad, 0.3f);
        d.tap("repeal_color");
        d.tap("rb_mosaic");
        stroke(pad, 0.4f);
        d.tap("rb_clear");
        d.tap("rb_paint");
        d.tap("yellow");
        stroke(pad, 0.5f);
        d.tap("right");
        phone.waitFor("the answer", () -> answer(d, "p3") != null);

        assertEquals("success", answerJson(d, "p3").getString("result"));
        Bitmap sent = BitmapFactory.decodeFile(server.uploads().get(0).file.getPath());
        int yellow = 0;
        int black = 0;
        for (int x = 0; x < sent.getWidth(); x++) {
            int pixel = sent.getPixel(x, sent.getHeight() / 2);
            yellow += Color.red(pixel) > 200 && Color.green(pixel) > 200 && Color.blue(pixel) < 60 ? 1 : 0;
            black += Color.red(pixel) < 40 ? 1 : 0;
        }
        assertTrue(yellow > 10);
        assertEquals(0, black);
    }

    /** A finger drawn across the middle third of the pad at the given height. */
    private void stroke(View pad, float height) {
        long time = SystemClock.uptimeMillis();
        int y = (int) (pad.getHeight() * height);
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, pad.getWidth() / 3f, y, 0));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(time, time + i, MotionEvent.ACTION_MOVE, pad.getWidth() * (10 + i) / 30f, y, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 11, MotionEvent.ACTION_UP, pad.getWidth() * 2 / 3f, y, 0));
        d.settle();
    }

    @Test
    public void aCancelledCameraShowsTheChoiceAgainAndCancellingItAnswersNothing() throws Exception {
        d.js("[{\"mode\":\"camera\",\"callbackid\":\"p4\",\"chooseType\":\"camera\"}]");
        d.tap("拍照");
        d.waitForScreen(CameraXActivity.class);
        d.tap("close");
        assertTrue(d.top() instanceof ShowImageActivity);
        assertNotNull(d.find("拍照"));
        d.tap("取消");
        assertEquals("com.prinodex.app.frame.web.activity.PrinodexWebViewActivity", d.top().getClass().getName());
        assertNull(answer(d, "p4"));
    }
}
