/*
 * Robolectric tests, with native graphics so bitmaps hold real pixels, of taking, choosing,
 * stamping, painting and uploading photos at a page's request. Each test signs in to a fresh
 * CompanyServer through MediaJobs. It sends a camera or cameraAndUpload command, then plays the
 * person's part with taps on the choice screen, the CameraX, system camera or album screens, the
 * photo screen ShowImageActivity and the paint screen. Results are read back from the page's
 * answers, server.uploads(), the queued-upload count and the decoded pixels. The last two tests
 * use PaintView and EncodingHandler directly, without the app's screens.
 */
package com.prinodex.app.frame.paint;

import static com.prinodex.app.frame.web.upload.MediaJobs.answer;
import static com.prinodex.app.frame.web.upload.MediaJobs.answerJson;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.widget.ImageView;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.PictureSelectorActivity;
import com.luck.picture.lib.entity.LocalMedia;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.map.gaode.MapDevice;
import com.prinodex.app.frame.camerax.CameraXActivity;
import com.prinodex.app.frame.paint.listener.PaintViewTouchListener;
import com.prinodex.app.frame.paint.model.PaintType;
import com.prinodex.app.frame.paint.util.EncodingHandler;
import com.prinodex.app.frame.paint.view.PaintView;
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
import org.robolectric.shadows.ShadowToast;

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

    /**
     * Waits until the photo screen is on top and its image view has a drawable, meaning the photo
     * has been loaded and shown.
     */
    private ShowImageActivity photoShown() {
        d.waitFor("the photo", () -> d.top() instanceof ShowImageActivity
                && ((android.widget.ImageView) d.top().findViewById(R.id.iv)).getDrawable() != null);
        return (ShowImageActivity) d.top();
    }

    @Test
    public void cameraAndUploadTakesAPhotoWithTheAppCameraStampsAndUploadsIt() throws Exception {
        // addQRCode asks for the QR stamp in the picture's corner, which the pixel checks at the
        // end look for.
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
        // The uploaded file's name starts with the answer's attachid followed by "_IMG_", which
        // ties the answer to the stored file.
        assertTrue(upload.file.getName().startsWith(answer.getString("attachid") + "_IMG_"));
        byte[] sent = Files.readAllBytes(upload.file.toPath());
        // fileBase64 must be a PNG data URI of exactly the bytes the server received.
        assertEquals("data:image/png;base64," + Base64.encodeToString(sent, Base64.NO_WRAP), answer.getString("fileBase64"));
        // The stamp: time, user and place, written on the picture, in its QR code and after its end.
        String tail = new String(sent, "UTF-8");
        assertTrue(tail, tail.contains("\"time\":\"20") && tail.contains("\"author\":\"Alice\"") && tail.contains("\"coord\":\"30.2"));
        Bitmap picture = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        // A quarter of the shorter side; for a 300 x 400 picture, side is 75 and the squares
        // checked are 75 x 75 in the bottom corners.
        int side = Math.min(picture.getWidth(), picture.getHeight()) / 4;
        // The bottom-left square must hold more dark pixels than its side length, which the QR
        // code's modules give, while the bottom-right square holds none.
        assertTrue(darkPixels(picture, 0, picture.getHeight() - side, side) > side);
        assertEquals(0, darkPixels(picture, picture.getWidth() - side, picture.getHeight() - side, side));
    }

    /** The black pixels in a side x side square: the QR code's modules on a grey photo. */
    private static int darkPixels(Bitmap picture, int left, int top, int side) {
        int dark = 0;
        for (int x = left; x < left + side; x++) {
            for (int y = top; y < top + side; y++) {
                // Only the red channel is tested, with 40 as the bound, which is enough to tell
                // black modules from a grey background whose red is 136.
                dark += Color.red(picture.getPixel(x, y)) < 40 ? 1 : 0;
            }
        }
        return dark;
    }

    @Test
    public void cameraWithTheSystemCameraQueuesThePhotoThatThePageShowsFromDisk() throws Exception {
        // Set before the command so the camera choice starts the system camera app instead of the
        // app's own camera screen.
        AppConfig.getInstance().saveValue("PROP_CAMERA", "system");
        d.js("[{\"mode\":\"camera\",\"callbackid\":\"p2\",\"type\":\"repair\"}]");
        d.tap("拍照");
        // The camera app writes its picture where it was asked to and answers OK.
        Intent capture = d.external.get(d.external.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap shot = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);
        // Plays the camera app's part: it writes a blue JPEG to the URI named in EXTRA_OUTPUT
        // before reporting RESULT_OK.
        try (OutputStream out = d.app().getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(d.top()).receiveResult(capture, Activity.RESULT_OK, null);
        photoShown();
        d.tap("保存");
        phone.waitFor("the answer", () -> answer(d, "p2") != null);

        JSONObject answer = answerJson(d, "p2");
        String location = answer.getString("location");
        // The photo is only queued: the location is a local image URL wrapping the upload folder's
        // file path, attachid is empty and nothing reaches the server.
        assertTrue(location, location.startsWith("http://prinodex_native_image/file://" + FileUtil.getUploadFileDir() + "/IMG_"));
        assertEquals("", answer.getString("attachid"));
        assertEquals(0, server.uploads().size());
        // uploadInfo reports one queued item; the wrapper around the JSON is stripped before
        // comparing.
        assertEquals("{\"size\":1}", MediaJobs.ask(d, "[{\"mode\":\"uploadInfo\",\"callbackid\":\"u\"}]")
                .replace("javascript:mobile.onNativeResult('u',", "").replace(")", ""));
        // The WebView client serves the local image URL itself, answering with the file's bytes as
        // image/png.
        WebResourceResponse served = shadowOf(d.webView()).getWebViewClient().shouldInterceptRequest(d.webView(), location);
        byte[] file = Files.readAllBytes(new File(location.substring("http://prinodex_native_image/file://".length())).toPath());
        assertEquals("image/png", served.getMimeType());
        assertArrayEquals(file, served.getData().readAllBytes());
        Bitmap picture = BitmapFactory.decodeByteArray(file, 0, file.length);
        // Two rows above the bottom, at mid width, the pixel is still the shot's blue, so nothing
        // was drawn over that spot.
        int bottom = picture.getPixel(picture.getWidth() / 2, picture.getHeight() - 2);
        assertTrue(Color.blue(bottom) > 240 && Color.red(bottom) < 15);
    }

    @Test
    public void anAlbumPhotoIsDoodledAndUploaded() throws Exception {
        d.js("[{\"mode\":\"cameraAndUpload\",\"callbackid\":\"p3\",\"type\":\"repair\",\"chooseType\":\"album\"}]");
        // With chooseType album only the album choice is offered.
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
        // The picker's result list carries one item marked compressed, whose compress path the app
        // uses.
        album.setResult(Activity.RESULT_OK, PictureSelector.putIntentResult(new ArrayList<>(Collections.singletonList(media))));
        album.finish();
        photoShown();
        d.tap("rb_paint");
        PaintAcitivty paint = d.waitForScreen(PaintAcitivty.class);
        View pad = paint.findViewById(R.id.myPaints);
        // Draws black and then taps repeal_color, so the black stroke must be gone from the
        // upload.
        d.tap("black");
        stroke(pad, 0.3f);
        d.tap("repeal_color");
        d.tap("rb_mosaic");
        stroke(pad, 0.4f);
        d.tap("rb_clear");
        d.tap("rb_paint");
        d.tap("yellow");
        // This yellow stroke at half the pad's height is the one the middle-row scan below must
        // find.
        stroke(pad, 0.5f);
        d.tap("right");
        phone.waitFor("the answer", () -> answer(d, "p3") != null);

        assertEquals("success", answerJson(d, "p3").getString("result"));
        Bitmap sent = BitmapFactory.decodeFile(server.uploads().get(0).file.getPath());
        int yellow = 0;
        int black = 0;
        // Scans the middle row of the uploaded picture: more than 10 pixels must be bright yellow
        // and none may be dark, which the grey background passes with red 136.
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
        // The stroke runs from one third to two thirds of the width: the moves step from 11/30 to
        // 20/30 of the width, and the lift lands at 2/3.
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
        // Closing the camera returns to the choice screen rather than to the page.
        d.tap("close");
        assertTrue(d.top() instanceof ShowImageActivity);
        assertNotNull(d.find("拍照"));
        // Cancelling the choice returns to the web page and sends no answer for the callback.
        d.tap("取消");
        assertEquals("com.prinodex.app.frame.web.activity.PrinodexWebViewActivity", d.top().getClass().getName());
        assertNull(answer(d, "p4"));
    }

    private ShowImageActivity cameraPhotoShown(String callbackId) {
        d.js("[{\"mode\":\"cameraAndUpload\",\"callbackid\":\"" + callbackId + "\",\"chooseType\":\"camera\"}]");
        d.tap("拍照");
        d.waitForScreen(CameraXActivity.class);
        d.tap("take_picture");
        return photoShown();
    }

    @Test
    public void aCameraPhotoStaysShownAfterThePaintScreenAndIsPaintedWithoutItsFile() throws Exception {
        ShowImageActivity shown = cameraPhotoShown("p5");
        d.tap("rb_paint");
        d.waitForScreen(PaintAcitivty.class);
        d.tap("left");
        d.tap("取消");
        // After the paint screen is cancelled, the same photo screen is on top and its bitmap has
        // not been recycled.
        assertTrue(d.top() == shown);
        assertFalse(((BitmapDrawable) ((ImageView) shown.findViewById(R.id.iv)).getDrawable()).getBitmap().isRecycled());
        // With every photo file deleted, the paint screen must still open, so it paints from the
        // shown bitmap rather than from the file.
        for (File photo : new File(FileUtil.getPhotoFileDir()).listFiles()) {
            assertTrue(photo.delete());
        }
        d.tap("rb_paint");
        d.waitForScreen(PaintAcitivty.class);
    }

    @Test
    public void aPictureThatCannotBeWrittenIsNeitherAnsweredNorUploaded() throws Exception {
        cameraPhotoShown("p6");
        // A file has the upload folder's name, so no picture can be written there.
        File folder = new File(FileUtil.getUploadFileDir());
        // The folder is emptied first so that delete() can remove it; its result is not checked
        // because the folder may not exist.
        for (File old : folder.exists() ? folder.listFiles() : new File[0]) {
            assertTrue(old.delete());
        }
        folder.delete();
        assertTrue(folder.createNewFile());
        // The toast count is taken before the tap, so the wait below needs a new toast and an
        // older one with the same text cannot satisfy it.
        int toasts = ShadowToast.shownToastCount();
        d.tap("保存");
        phone.waitFor("the photo's failure", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals("保存失败", d.lastToast());
        // A failed save shows only the toast, with no dialog, on both the photo screen and the
        // paint screen.
        assertTrue(d.dialogs().isEmpty());
        d.tap("rb_paint");
        d.waitForScreen(PaintAcitivty.class);
        int more = ShadowToast.shownToastCount();
        d.tap("right");
        phone.waitFor("the painting's failure", () -> ShadowToast.shownToastCount() > more);
        assertEquals("保存失败", d.lastToast());
        // The paint screen stays open after its failed save, and no answer or upload results.
        assertTrue(d.top() instanceof PaintAcitivty && d.dialogs().isEmpty());
        assertNull(answer(d, "p6"));
        assertEquals(0, server.uploads().size());
    }

    @Test
    public void thePaintPadTakesAStrayTouchAPictureWithoutMosaicAndANewPicture() throws Exception {
        PaintView pad = new PaintView(d.app());
        File text = new File(d.app().getCacheDir(), "note.txt");
        Files.write(text.toPath(), "no picture".getBytes("UTF-8"));
        // A path to a file that is not a picture is passed as the mosaic background; the calls
        // that follow must still work.
        pad.setMosaicBackgroundResource(text.getPath());
        Bitmap white = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        pad.setMosaicBackgroundResource(white.copy(Bitmap.Config.ARGB_8888, true));
        pad.layout(0, 0, 100, 100); // the picture shows from y 25 to 75
        pad.setPaintViewTouchListener(new PaintViewTouchListener() {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // The listener claims only a lift above y 20, so the taps and strokes below show
                // how the pad handles touches it passes on.
                return event.getAction() == MotionEvent.ACTION_UP && event.getY() < 20; // a tap above the picture
            }

            @Override
            public void onRepealStepsChanged(int pathNo, PaintType paintType) {
            }
        });
        touch(pad, 30, 10, 50, 50); // from above the picture into it
        touch(pad, 30, 40, 70, 40); // mosaic, with no mosaic picture
        pad.setPaintType(PaintType.PAINT);
        touch(pad, 30, 40, 70, 40);
        touch(pad, 10, 10, 10, 10); // a tap above the picture
        touch(pad, 30, 60, 70, 60);
        // Undoes the last stroke, the one at y 60, so y 40 keeps the painted red and y 60 is back
        // to white.
        pad.repealPaintOneStep();
        assertEquals(Color.RED, drawn(pad).getPixel(50, 40));
        assertEquals(Color.WHITE, drawn(pad).getPixel(50, 60));
        // Setting a new picture drops the strokes drawn on the old one, so y 40 is white again.
        pad.setMosaicBackgroundResource(white.copy(Bitmap.Config.ARGB_8888, true));
        assertEquals(Color.WHITE, drawn(pad).getPixel(50, 40));
    }

    /** A finger down at (x, y), moved to (toX, toY) and lifted there. */
    private static void touch(View pad, int x, int y, int toX, int toY) {
        long time = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // A move is sent only when the end point differs, so a tap is just down and up at the same
        // point.
        if (x != toX || y != toY) {
            pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 1, MotionEvent.ACTION_MOVE, toX, toY, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 2, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private static Bitmap drawn(View pad) {
        // The 100 x 100 bitmap matches the pad's layout, so pixel coordinates line up with the
        // touch coordinates.
        Bitmap shot = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        pad.draw(new Canvas(shot));
        return shot;
    }

    @Test
    public void aSmallQrCodeKeepsItsModulesInAFivePixelBorder() throws Exception {
        // For "hello" at size 25 the result is 31 pixels square: a white margin at (4,4) and
        // (30,30), and black modules starting at 5 along the top and left edges.
        Bitmap code = EncodingHandler.createQRCode("hello", 25);
        assertEquals(31, code.getWidth());
        assertEquals(31, code.getHeight());
        assertEquals(Color.WHITE, code.getPixel(4, 4));
        assertEquals(Color.WHITE, code.getPixel(30, 30));
        assertEquals(Color.BLACK, code.getPixel(5, 5));
        assertEquals(Color.BLACK, code.getPixel(25, 5));
        assertEquals(Color.BLACK, code.getPixel(5, 25));
    }
}
