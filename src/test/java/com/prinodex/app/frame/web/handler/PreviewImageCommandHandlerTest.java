package com.prinodex.app.frame.web.handler;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.luck.picture.lib.PictureExternalPreviewActivity;
import com.luck.picture.lib.entity.LocalMedia;
import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.web.upload.MediaJobs;

import companyserver.CompanyServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreviewImageCommandHandlerTest {
    @Test
    public void previewImageShowsTheGivenPicturesFromTheGivenOne() throws Exception {
        CompanyServer server = AppDriver.startServer();
        try {
            AppDriver d = MediaJobs.signedIn(server).d;
            String remote = "http://localhost:" + server.port() + "/files/a.png";
            d.js("[{\"mode\":\"previewImage\",\"current\":1,\"urls\":[\"" + remote + "\","
                    + "\"http://prinodex_native_image/file:///data/upload/IMG_1.png\"]}]");
            Intent preview = d.waitForScreen(PictureExternalPreviewActivity.class).getIntent();
            assertEquals(1, preview.getIntExtra("position", -1));
            List<String> shown = new ArrayList<>();
            for (LocalMedia media : preview.<LocalMedia>getParcelableArrayListExtra("previewSelectList")) {
                shown.add(media.getPath());
            }
            assertEquals(Arrays.asList(remote, "/data/upload/IMG_1.png"), shown);
        } finally {
            server.stop();
        }
    }
}
