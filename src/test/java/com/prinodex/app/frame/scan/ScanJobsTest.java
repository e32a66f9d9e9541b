package com.prinodex.app.frame.scan;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.PointF;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.begin.LoginWebViewActivity;

import companyserver.CompanyServer;

import java.awt.image.BufferedImage;
import java.io.File;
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
        if (server != null) {
            server.stop();
        }
    }

    private void signIn() throws Exception {
        server = AppDriver.startServer();
        driver.grantPermissions();
        driver.addCamera();
        driver.agreeAndPointAt(server);
        driver.launch();
        driver.waitForScreen(LoginWebViewActivity.class);
        driver.js("[{\"mode\":\"registerUser\",\"callbackid\":\"c1\",\"loginid\":\"alice\",\"pwd\":\"x\",\"name\":\"Alice\",\"imaccount\":\"alice\",\"ticket\":\"alice\",\"timestamp\":\"123\",\"areacode\":\"\"}]");
        driver.js("[{\"mode\":\"signonSuccess\",\"callbackid\":\"c2\"}]");
        driver.settle(2000);
        System.out.println("TABS " + driver.describe());
    }

    @Test
    public void scanQrX() throws Exception {
        signIn();
        driver.js("[{\"mode\":\"scan\",\"callbackid\":\"s1\"}]");
        CaptureActivity capture = driver.waitForScreen(CaptureActivity.class);
        System.out.println("CAP " + driver.describe());
        capture.onQRCodeRead("hello world", new PointF[0]);
        driver.waitFor("answer", () -> !driver.answers.isEmpty());
        System.out.println("ANSWER " + driver.answers + " on " + driver.describe());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void album() throws Exception {
        signIn();
        File png = qrPng("skyNet;http;localhost;8080");
        driver.js("[{\"mode\":\"scan\",\"callbackid\":\"s2\",\"chooseImg\":true}]");
        driver.waitForScreen(CaptureActivity.class);
        driver.tap("相册");
        System.out.println("PICK " + driver.describe());
        Activity picker = driver.top();
        LocalMedia media = new LocalMedia();
        media.setPath(png.getPath());
        media.setCompressed(true);
        media.setCompressPath(png.getPath());
        picker.setResult(Activity.RESULT_OK, PictureSelector.putIntentResult(new java.util.ArrayList<>(Collections.singletonList(media))));
        picker.finish();
        driver.settle(3000);
        System.out.println("TOAST " + driver.lastToast() + " " + png.length() + " " + driver.describe());
        driver.waitFor("answer", () -> !driver.answers.isEmpty());
        System.out.println("ANSWER " + driver.answers + " on " + driver.describe());
    }

    private static File qrPng(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File file = File.createTempFile("album", ".png");
        ImageIO.write(image, "png", file);
        return file;
    }
}
