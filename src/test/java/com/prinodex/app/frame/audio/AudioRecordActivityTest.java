package com.prinodex.app.frame.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.util.FileUtil;
import com.prinodex.app.frame.web.activity.PrinodexWebViewActivity;

import companyserver.CompanyServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaDevice.Microphone.class)
public class AudioRecordActivityTest {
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

    /** The page asks for a recording; the screen opens on the file the take goes to. */
    private File open(String uploadUrl) {
        d.js("[{\"mode\":\"getAudio\",\"callbackid\":\"a1\",\"type\":\"voice\",\"uploadUrl\":\"" + uploadUrl + "\"}]");
        return new File(d.waitForScreen(AudioRecordActivity.class).getIntent().getStringExtra("filePath"));
    }

    /** Holds the record area for that long (real time) and lets go. */
    private void take(long millis) {
        phone.touch(d.find("ll_audio"), MotionEvent.ACTION_DOWN);
        phone.pass(millis);
        phone.touch(d.find("ll_audio"), MotionEvent.ACTION_UP);
    }

    private JSONObject answer() throws Exception {
        phone.waitFor("the answer", () -> !d.answers.isEmpty());
        String answer = d.answers.get(0);
        assertTrue(answer, answer.startsWith("javascript:mobile.onNativeResult(\"a1\","));
        return new JSONObject(answer.substring(answer.indexOf(',') + 1, answer.length() - 1));
    }

    /** Held over a second, played back, saved: the server has the sound and the page the recording. */
    @Test
    public void getAudioRecordsPlaysAndUploadsTheTake() throws Exception {
        File take = open("");
        take(1200);
        assertEquals(View.VISIBLE, d.find("save").getVisibility());
        d.tap("play");
        MediaPlayer player = phone.players.get(phone.players.size() - 1);
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(take.getPath()), shadowOf(player).getDataSource());

        d.tap("save");
        JSONObject json = answer();
        assertEquals("success", json.getString("result"));
        assertTrue(json.getLong("recordTime") >= 1000);
        CompanyServer.Upload upload = phone.server.uploads().get(0);
        assertEquals("voice", upload.type);
        assertEquals(json.getString("mediaid"), upload.mediaId);
        assertEquals(take.getName(), upload.fileName);
        assertArrayEquals(MediaDevice.SOUND, Files.readAllBytes(upload.file.toPath()));
        assertEquals(phone.url("/files/" + upload.file.getName()), json.getString("location"));
        assertEquals(json.getString("attachid") + "_" + take.getName(), upload.file.getName());
    }

    /** A take under a second is dropped, and so is one started within a second of the last. */
    @Test
    public void aTakeUnderASecondOrTooSoonAfterTheLastIsRefused() {
        File take = open("");
        take(300);
        assertEquals(d.app().getString(R.string.time_too_short), d.lastToast());
        assertFalse(take.exists());
        assertEquals(View.INVISIBLE, d.find("save").getVisibility());

        take(1200);
        assertEquals(d.app().getString(R.string.interval_time_too_short), d.lastToast());
        assertFalse(take.exists());
        assertEquals(View.INVISIBLE, d.find("save").getVisibility());
    }

    /** A take the microphone caught nothing of: its stop fails, and the recorder is still let go. */
    @Test
    public void aTakeWithNothingCaughtStillReleasesTheRecorder() {
        open("");
        MediaDevice.Microphone.silent = true;
        try {
            take(300);
        } finally {
            MediaDevice.Microphone.silent = false;
        }
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, MediaDevice.Microphone.last.getState());
    }

    /** A sound that cannot be opened has no length, and its player is let go. */
    @Test
    public void aSoundThatCannotBeOpenedHasNoLength() {
        String path = new File(phone.files, "broken.aac").getPath();
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("cannot open"));
        assertEquals(0, JMAudioManager.create(d.app(), null).getAudioTimeSecond(path));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(phone.players.get(phone.players.size() - 1)).getState());
    }

    /** When the upload fails the screen closes and the page is told it failed. */
    @Test
    public void aFailedUploadAnswersFailed() throws Exception {
        open(phone.url("/nowhere"));
        take(1200);
        d.tap("save");
        assertEquals("{\"result\":\"failed\"}", answer().toString());
        assertTrue(phone.server.uploads().isEmpty());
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
