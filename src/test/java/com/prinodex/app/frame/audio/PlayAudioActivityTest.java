package com.prinodex.app.frame.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.util.FileUtil;
import com.prinodex.app.frame.web.activity.PrinodexWebViewActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayAudioActivityTest {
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

    /** The sound is fetched, played with the time left counting down, and the screen closes at its end. */
    @Test
    public void playAudioDownloadsAndPlaysWithItsCountdown() throws Exception {
        byte[] sound = {1, 2, 3, 4, 5};
        Files.write(new File(phone.files, "note.aac").toPath(), sound);
        d.js("[{\"mode\":\"playAudio\",\"url\":\"" + phone.url("/files/note.aac") + "\"}]");
        d.waitForScreen(PlayAudioActivity.class);
        phone.waitFor("playing", () -> d.find("stop").getVisibility() == View.VISIBLE);

        assertArrayEquals(sound, Files.readAllBytes(new File(FileUtil.getAudioFileDir(), "temp.mp3").toPath()));
        assertTrue(phone.players.get(0).isPlaying());
        phone.waitFor("the countdown", () -> ((TextView) d.find("show_time")).getText().toString().matches("0[12]\\.\\d''"));
        phone.waitFor("the end", () -> d.top() instanceof PrinodexWebViewActivity);
    }

    /** A sound the server does not have is not played: the person is told and the screen closes. */
    @Test
    public void aUrlWithNoSoundClosesWithNoAudioFile() {
        d.js("[{\"mode\":\"playAudio\",\"url\":\"" + phone.url("/files/none.aac") + "\"}]");
        phone.waitFor("the refusal", () -> d.top() instanceof PrinodexWebViewActivity);
        assertEquals(d.app().getString(R.string.no_audio_file), d.lastToast());
        assertTrue(phone.players.isEmpty());
    }
}
