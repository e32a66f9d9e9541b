/*
 * Tests for the getVideo and playVideo page commands. Each run builds a MediaDevice, which
 * supplies the driver, a server, touch and wait helpers, and URLs on that server. tearDown stops
 * the server. The recording test holds the shutter past the length limit, confirms the take, then
 * matches the page's JSON answer against the upload the server recorded. The playback test checks
 * the path and start state of the shadowed VideoView, then the toast shown when no URL is given.
 */
package com.prinodex.app.frame.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.audio.MediaDevice;
import com.prinodex.app.frame.web.activity.PrinodexWebViewActivity;

import companyserver.CompanyServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
    private MediaDevice phone;
    private AppDriver d;

    @Before
    public void setUp() throws Exception {
        phone = new MediaDevice();
        d = phone.d;
    }

    @After
    public void tearDown() {
        phone.server.stop();
    }

    /** Held past the set 15 s the recording stops by itself; confirmed, it goes to the server and the page. */
    @Test
    public void getVideoRecordsUpToTheSetLengthAndUploads() throws Exception {
        d.js("[{\"mode\":\"getVideo\",\"callbackid\":\"v1\",\"type\":\"film\"}]");
        d.waitForScreen(RecordActivity.class);
        // The shutter has no id of its own; it is taken as the second child of the parent of the
        // view showing "返回".
        View shutter = ((ViewGroup) d.find("返回").getParent()).getChildAt(1);
        phone.touch(shutter, MotionEvent.ACTION_DOWN);
        // "14s" appears after one second of the 15 s take.
        phone.waitFor("the count", () -> d.find("14s") != null);
        // The confirm label appears once the recording stops by itself, while the shutter is still
        // held down.
        phone.waitFor("the end of the take", () -> d.find("确定") != null);
        phone.touch(shutter, MotionEvent.ACTION_UP);
        d.tap("确定");
        phone.waitFor("the answer", () -> !d.answers.isEmpty());

        String answer = d.answers.get(0);
        assertTrue(answer, answer.startsWith("javascript:mobile.onNativeResult(\"v1\","));
        // The JSON lies between the first comma, after the callback id, and the closing
        // parenthesis.
        JSONObject json = new JSONObject(answer.substring(answer.indexOf(',') + 1, answer.length() - 1));
        assertEquals("success", json.getString("result"));
        CompanyServer.Upload upload = phone.server.uploads().get(0);
        assertEquals("film", upload.type);
        assertEquals(json.getString("mediaid"), upload.mediaId);
        assertTrue(upload.fileName.endsWith(".mp4"));
        assertEquals(phone.url("/files/" + upload.file.getName()), json.getString("location"));
        // The server stores the file as attachid, an underscore, then the uploaded file name.
        assertEquals(json.getString("attachid") + "_" + upload.fileName, upload.file.getName());
    }

    /** The page's video plays from its URL; with no URL the person is told and the screen closes. */
    @Test
    public void playVideoPlaysTheUrlAndRefusesNone() {
        String url = phone.url("/files/clip.mp4");
        d.js("[{\"mode\":\"playVideo\",\"url\":\"" + url + "\"}]");
        VideoView video = MediaDevice.find(d.waitForScreen(VideoActivity.class).getWindow().getDecorView(), VideoView.class);
        assertEquals(url, shadowOf(video).getVideoPath());
        // START means playback was started, not merely that a path was set.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        d.top().onBackPressed();
        d.settle();

        d.js("[{\"mode\":\"playVideo\"}]");
        // With no URL, no video screen opens and the web page stays on top.
        assertTrue(d.top() instanceof PrinodexWebViewActivity);
        assertEquals(d.app().getString(R.string.invalid_param), d.lastToast());
    }
}
