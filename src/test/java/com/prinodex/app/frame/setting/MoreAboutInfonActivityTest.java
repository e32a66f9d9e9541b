/*
 * Robolectric test of the about screen: it shows the app's version line, and its privacy and user
 * agreement entries open the web screen at fixed URLs.
 */
package com.prinodex.app.frame.setting;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.web.activity.PrinodexWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreAboutInfonActivityTest {
    @Test
    public void aboutShowsVersionAndOpensPrivacyAndAgreement() {
        AppDriver d = new AppDriver();
        // The screen is started directly, with no login.
        d.start(new Intent(d.app(), MoreAboutInfonActivity.class), -1);
        d.settle();
        // The version line joins the app's version name and its local web version.
        assertEquals("V" + d.app().getVersionName() + "." + d.app().getW3LocalVersion() + " for Android",
                ((TextView) d.find("tv_version")).getText().toString());
        d.tap(d.app().getString(R.string.privacy_title));
        assertEquals("https://admin.example/mobile/apk/privacy.html",
                d.waitForScreen(PrinodexWebViewActivity.class).getIntent().getStringExtra("url"));
        // Tapping left returns from the web screen to the about screen, so the second entry can be
        // tapped.
        d.tap("left");
        d.tap(d.app().getString(R.string.user_privacy_title));
        assertEquals("https://admin.example/mobile/apk/user.html",
                d.waitForScreen(PrinodexWebViewActivity.class).getIntent().getStringExtra("url"));
    }
}
