package com.prinodex.app.frame.begin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.language.TextTool;
import com.prinodex.app.frame.scan.CaptureActivity;

import companyserver.CompanyServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class CompanyActivityTest {
    private final AppDriver driver = new AppDriver();
    private CompanyServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Consent given, no server yet: the app stops on the server code screen, where the scanner is opened. */
    private CaptureActivity openScanner() throws Exception {
        driver.grantPermissions();
        driver.addCamera();
        driver.launch();
        driver.tap("同意");
        driver.waitForScreen(CompanyActivity.class);
        driver.tap("扫一扫");
        return driver.waitForScreen(CaptureActivity.class);
    }

    /** The camera reads the code. */
    private void scan(String code) throws Exception {
        openScanner().onQRCodeRead(code, new PointF[0]);
        driver.settle();
    }

    /** A PNG image of a QR code of the text. */
    private static String codeImage(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        File file = File.createTempFile("code", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private static String text(int id) {
        return TextTool.getInstance().getText(id);
    }

    @Test
    public void scannedServerCodeBringsTheLoginPageOfThatServer() throws Exception {
        server = AppDriver.startServer();
        scan("skyNet;http;localhost;" + server.port());
        driver.waitForScreen(LoginWebViewActivity.class);
        AppConfig config = AppConfig.getInstance();
        assertEquals("http://localhost:" + server.port(), AppConfig.getHostContextPath());
        assertEquals("companyapp", config.getAppId());
        assertEquals("http://localhost:" + server.port() + "/mobile/login.html", driver.lastLoaded());
        assertEquals(1, driver.stack.size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void albumImageOfAServerCodeWorksLikeTheCamera() throws Exception {
        server = AppDriver.startServer();
        CaptureActivity scanner = openScanner();
        driver.find("相册").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The person picks the image in the album screen.
        shadowOf(driver.app()).getNextStartedActivity();
        Intent album = shadowOf(driver.app()).getNextStartedActivityForResult().intent;
        LocalMedia image = new LocalMedia();
        image.setCompressPath(codeImage("skyNet;http;localhost;" + server.port()));
        shadowOf(scanner).receiveResult(album, Activity.RESULT_OK, PictureSelector.putIntentResult(new ArrayList<>(Collections.singletonList(image))));
        driver.waitForScreen(LoginWebViewActivity.class);
        assertEquals("http://localhost:" + server.port() + "/mobile/login.html", driver.lastLoaded());
    }

    @Test
    public void codeThatIsNotAServerCodeIsRefused() throws Exception {
        scan("https://example.org/page");
        assertEquals(text(R.string.please_sacn_correct_code), driver.lastToast());
        assertTrue(driver.top() instanceof CompanyActivity);
        assertEquals("127.0.0.1", AppConfig.getInstance().getConfig("host"));
    }

    @Test
    public void codeOfAnUnreachableServerSaysSoAndGoesOn() throws Exception {
        scan("skyNet;http;localhost;" + SplashActivityTest.closedPort());
        driver.waitFor("the server code screen again", () -> driver.top() instanceof CompanyActivity && driver.dialogs().isEmpty());
        assertEquals(text(R.string.cannot_set_config), driver.lastToast());
    }
}
