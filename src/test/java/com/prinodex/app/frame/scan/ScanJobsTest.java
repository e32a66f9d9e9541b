/*
 * Robolectric tests of the page's scan command: reading a QR code from the camera screen, decoding
 * one from an album image, and the barcode screen's rule for accepting a read. signIn grants
 * permissions, adds a camera and logs in, and it must run first because stopServer uses the server
 * it starts. Camera results are fed straight into the screens' callbacks. Album images are PNGs
 * drawn from ZXing matrices and handed back through the picture picker's result.
 */
package com.prinodex.app.frame.scan;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.PointF;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.PictureSelectorActivity;
import com.luck.picture.lib.entity.LocalMedia;
import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.LoginSteps;
import com.prinodex.app.frame.index.PrinodexTabMainActivity;

import companyserver.CompanyServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {
    private final AppDriver driver = new AppDriver();
    private CompanyServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signed in, on the main tabs, on a device with a camera. */
    private void signIn() throws Exception {
        driver.grantPermissions();
        driver.addCamera();
        server = LoginSteps.logIn(driver, "alice");
    }

    /**
     * Waits for the first answer to the page and returns it.
     */
    private String answer() {
        driver.waitFor("the page's answer", () -> !driver.answers.isEmpty());
        return driver.answers.get(0);
    }

    @Test
    public void scanAnswersThePageWithTheCodeTheCameraReads() throws Exception {
        signIn();
        driver.js("[{\"mode\":\"scan\",\"callbackid\":\"s1\"}]");
        CaptureActivity capture = driver.waitForScreen(CaptureActivity.class);
        driver.tap("iv_open_light");
        // Tapping the light's open control shows its close control.
        assertEquals(View.VISIBLE, driver.find("iv_close_light").getVisibility());
        capture.onQRCodeRead("ok 1", new PointF[0]);
        assertEquals("javascript:mobile.onNativeResult('s1','ok\\u00201')", answer());
    }

    /** The gallery's part: the person picks the image, which the picker hands back compressed. */
    private void pick(File image) throws InterruptedException {
        Thread.sleep(800); // the picker ignores a tap that comes within 800 ms of the last one, as a person's don't
        driver.tap("相册");
        Activity gallery = driver.waitForScreen(PictureSelectorActivity.class);
        LocalMedia media = new LocalMedia();
        media.setPath(image.getPath());
        media.setCompressed(true);
        media.setCompressPath(image.getPath());
        // The result is one item marked compressed whose compress path is the image, as the picker
        // would return it.
        gallery.setResult(Activity.RESULT_OK, PictureSelector.putIntentResult(new ArrayList<>(Collections.singletonList(media))));
        gallery.finish();
    }

    private static File png(String qrText) throws Exception {
        // A null text gives an empty 200 x 200 matrix, so the image is all white and has no code
        // to find.
        BitMatrix matrix = qrText == null ? new BitMatrix(200) : new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                // Set modules become black pixels and unset ones white.
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File file = File.createTempFile("album", ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aQrImagePickedFromTheAlbumIsDecoded() throws Exception {
        signIn();
        driver.js("[{\"mode\":\"scan\",\"callbackid\":\"s2\",\"chooseImg\":true}]");
        driver.waitForScreen(CaptureActivity.class);
        pick(png(null));
        // An image with no code shows the refusal toast and leaves the capture screen open for
        // another pick.
        driver.waitFor("the refusal", () -> "未识别到二维码".equals(driver.lastToast()));
        assertTrue(driver.top() instanceof CaptureActivity);
        pick(png("skyNet;http;localhost;8080"));
        assertEquals("javascript:mobile.onNativeResult('s2','skyNet\\u003bhttp\\u003blocalhost\\u003b8080')", answer());
    }

    @Test
    public void aBarcodeScanNeedsTwoEqualReads() throws Exception {
        signIn();
        driver.js("[{\"mode\":\"scan\",\"callbackid\":\"b1\",\"scanType\":\"BarCode\"}]");
        ScanActivity scan = driver.waitForScreen(ScanActivity.class);
        scan.onScanQRCodeSuccess("6901234567892");
        // A second read that differs from the first sends nothing, and the scan screen stays on
        // top.
        scan.onScanQRCodeSuccess("6901234567893");
        driver.settle();
        assertSame(scan, driver.top());
        // A read equal to the earlier one is accepted and answers the page.
        scan.onScanQRCodeSuccess("6901234567892");
        assertEquals("javascript:mobile.onNativeResult('b1','6901234567892')", answer());

        driver.js("[{\"mode\":\"scan\",\"callbackid\":\"b2\",\"scanType\":\"BarCode\"}]");
        scan = driver.waitForScreen(ScanActivity.class);
        // Four different reads close the scan screen and return to the main tabs, and no second
        // answer is sent.
        for (String read : new String[] {"1", "2", "3", "4"}) {
            scan.onScanQRCodeSuccess(read);
        }
        driver.waitForScreen(PrinodexTabMainActivity.class);
        assertEquals(1, driver.answers.size());
    }
}
