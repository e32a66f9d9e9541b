/*
 * Checks the consent screen shown on a first launch. Agreeing saves consent, creates the push
 * notification channel and moves to the server code screen; disagreeing leaves no screen and saves
 * nothing. Its two links each open a web screen with their own URL.
 */
package com.prinodex.app.frame.begin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.MainApplicationTest;
import com.prinodex.app.frame.web.activity.PrinodexWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyAtivityTest {
    private final AppDriver driver = new AppDriver();

    @Test
    public void agreeingSavesConsentStartsTheSdksAndGoesOn() {
        driver.launch();
        assertTrue(driver.top() instanceof PrivacyAtivity);
        // No push channel yet shows the SDKs have not started before consent.
        assertNull(MainApplicationTest.pushChannel(driver.app()));

        driver.tap("同意");
        assertTrue(AppConfig.getInstance().isAgreePrivacy());
        // The channel already exists right after the tap, before the next screen is waited for.
        assertTrue(MainApplicationTest.pushChannel(driver.app()) != null);
        driver.waitForScreen(CompanyActivity.class);
    }

    @Test
    public void disagreeingClosesTheApp() {
        driver.launch();
        driver.waitForScreen(PrivacyAtivity.class);
        driver.tap("不同意");
        // A null top screen means the app closed with nothing left open.
        assertNull(driver.top());
        assertFalse(AppConfig.getInstance().isAgreePrivacy());
    }

    @Test
    public void theLinksOpenTheAgreementAndThePolicy() {
        driver.launch();
        driver.waitForScreen(PrivacyAtivity.class);
        driver.tap("用户协议");
        assertEquals("https://admin.example/mobile/apk/user.html", driver.top().getIntent().getStringExtra("url"));
        assertTrue(driver.top() instanceof PrinodexWebViewActivity);
        // The agreement page is closed and settled so the consent screen is back on top before the
        // second link is tapped.
        driver.top().finish();
        driver.settle();
        driver.tap("隐私政策");
        assertEquals("https://admin.example/mobile/apk/privacy.html", driver.top().getIntent().getStringExtra("url"));
    }
}
