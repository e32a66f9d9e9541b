/*
 * Drives the more-settings screen in one test: two 2048-byte files are planted in the download and
 * cache folders, the cache sizes shown are checked, both caches are cleared, and then the push,
 * camera, picture-quality, language and debug-entry rows are tapped. The config singleton is
 * shared by all steps, so each assertion reads the value the previous tap left.
 */
package com.prinodex.app.frame.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.language.LanguageActivity;
import com.prinodex.app.frame.util.FileUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreSettingActivityTest {
    private final AppDriver d = new AppDriver();
    private final AppConfig config = AppConfig.getInstance();

    private String text(String id) {
        return ((TextView) d.find(id)).getText().toString();
    }

    /**
     * Creates the folder if it is missing and writes 2048 zero bytes, so a folder holding only
     * this file shows 2048 / 1024 = 2.00KB.
     */
    private static File file(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), new byte[2048]);
        return file;
    }

    @Test
    public void moreSettingsKeepChoicesAndClearCaches() throws Exception {
        File affix = file(new File(FileUtil.getDownloadFileDir()), "report.pdf");
        File cached = file(d.app().getCacheDir(), "page.bin");
        d.start(new Intent(d.app(), MoreSettingActivity.class), -1);
        d.settle();
        assertEquals("2.00KB", text("tv_cache_affix"));
        // The data cache can hold files other than page.bin, so only a non-zero size is checked,
        // not an exact one.
        assertFalse("0KB".equals(text("tv_cache_data")));

        d.tap("ll_affix");
        d.tap(d.app().getString(R.string.sure));
        // Clearing attachments is awaited, while clearing data is asserted straight after its tap.
        d.waitFor("attachments cleared", () -> "0KB".equals(text("tv_cache_affix")));
        assertFalse(affix.exists());
        d.tap("ll_data");
        assertEquals("0KB", text("tv_cache_data"));
        assertFalse(cached.exists());

        d.tap("ll_pushclose");
        assertFalse(config.isOpenPush());
        d.tap("ll_pushopen");
        assertTrue(config.isOpenPush());
        d.tap("ll_sys_camera");
        assertEquals("system", config.getValue("PROP_CAMERA", ""));
        d.tap("ll_original");
        assertEquals("0", d.app().getPictureQuality());

        d.tap("ll_language");
        d.waitForScreen(LanguageActivity.class);
        d.tap("left");
        // The debug row starts gone, and only the long click on the title brings it up to be
        // tapped.
        assertEquals(View.GONE, d.find("debug_ll").getVisibility());
        d.find("title").performLongClick();
        d.tap("ll_opendebugoption");
        d.waitForScreen(OpenDebugActivity.class);
    }
}
