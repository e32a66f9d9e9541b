package com.prinodex.app.frame;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.View;
import android.webkit.WebView;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would (README: "Start the app"): the Application from the manifest,
 * then the manifest's launcher activity with the launcher intent, then every screen the app starts
 * on its own. Optional steps a person takes on the way, separated by '|' in -Dapp.steps:
 * tap:&lt;view id or visible text&gt;, scan:&lt;text the camera reads&gt;, js:&lt;what the page's script
 * passes to NativeSkyApp.execute&gt; (and what the app answers the page). Prints the screen it stops on
 * and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        AppDriver driver = new AppDriver();
        driver.clockRuns = true; // as on a device, what the app posts with a delay runs when due
        driver.grantPermissions();
        driver.addCamera();
        driver.launch();
        driver.settle(3000);
        String steps = System.getProperty("app.steps", "");
        for (String step : steps.isEmpty() ? new String[0] : steps.split("\\|")) {
            System.out.println("screen: " + driver.describe());
            System.out.println("step:   " + step);
            String arg = step.substring(step.indexOf(':') + 1);
            if (step.startsWith("tap:")) {
                driver.tap(arg);
            } else if (step.startsWith("scan:")) {
                ((QRCodeReaderView.OnQRCodeReadListener) driver.top()).onQRCodeRead(arg, new PointF[0]);
            } else if (step.startsWith("js:")) {
                WebView page = driver.webView();
                String before = shadowOf(page).getLastLoadedUrl();
                driver.js(arg);
                String answer = shadowOf(page).getLastLoadedUrl();
                if (!String.valueOf(answer).equals(before)) {
                    System.out.println("page:   " + answer);
                }
            }
            driver.settle(3000);
        }
        System.out.println("screen: " + driver.describe());
        Activity top = driver.top();
        if (top != null) {
            View view = top.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File("target/screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved:  target/screen.png");
        }
    }
}
