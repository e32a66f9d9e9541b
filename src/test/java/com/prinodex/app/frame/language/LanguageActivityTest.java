/*
 * Checks that English stays in force whichever way it is chosen: on the language screen, through a
 * direct toggle, or through the web bridge's "language" command. assertEnglishKept is the shared
 * check. It confirms that AppConfig saved English, then forces the resources back to Chinese and
 * reopens a settings screen, which must still show English text.
 */
package com.prinodex.app.frame.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.setting.MoreSettingActivity;
import com.prinodex.app.frame.web.activity.PrinodexWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageActivityTest {
    private final AppDriver d = new AppDriver();

    /** English is in force: it is saved, and a screen opened after a restart in Chinese shows it. */
    private void assertEnglishKept() {
        assertEquals(TextTool.EN, AppConfig.getInstance().getLanguage());
        // The resources are switched to Chinese first, so English text on the new screen can only
        // come from the saved setting that initLanguage reapplies.
        TextTool.updateResource(d.app(), TextTool.ZH);
        d.app().initLanguage();
        d.start(new Intent(d.app(), MoreSettingActivity.class), -1);
        d.settle();
        // The description is the failure message, so a failed check shows what the screen
        // displayed.
        assertTrue(d.describe(), d.describe().contains("\"More\""));
        assertTrue(d.describe(), d.describe().contains("\"English\""));
    }

    @Test
    public void chosenLanguageTakesEffectAndIsKept() {
        d.start(new Intent(d.app(), LanguageActivity.class), -1);
        d.settle();
        // ll_en picks English and btn_right confirms the choice, which restarts the app.
        d.tap("ll_en");
        d.tap("btn_right");
        // Waits until the language screen is gone, then gives the restart 2000 ms to finish.
        d.waitFor("restart", () -> !(d.top() instanceof LanguageActivity));
        d.settle(2000);
        assertEquals("More", d.app().getString(R.string.more));
        assertEnglishKept();
    }

    @Test
    public void toggledLanguageIsKept() {
        d.start(new Intent(d.app(), LanguageActivity.class), -1);
        d.settle();
        // Toggles the language without a confirmation dialog. Starting from Chinese, this lands on
        // English.
        TextTool.getInstance().changeLanguageNoAsk(d.top());
        d.settle();
        assertEnglishKept();
    }

    @Test
    public void languageCommandAsksThenSwitches() {
        Intent page = new Intent(d.app(), PrinodexWebViewActivity.class).putExtra("url", "http://localhost/mobile/work.html");
        d.start(page, -1);
        d.settle();
        // The command asks first, and the tap on "Done" answers that question before the switch.
        d.js("[{\"mode\":\"language\",\"callbackid\":\"c1\"}]");
        d.tap("Done");
        d.settle(2000);
        assertEnglishKept();
    }
}
