package com.prinodex.app.frame.audio;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.web.activity.PrinodexWebViewActivity;

import companyserver.CompanyServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Plays the phone for the audio and video tests: a web page with the bridge open on a server whose
 * files/ folder the test fills, a running clock, a finger, a decoder that knows every file as 3 s
 * long, and (with {@code @Config(shadows = MediaDevice.Microphone.class)}) a microphone.
 */
public class MediaDevice {
    /** What the microphone writes when a recording starts: one ADTS frame header. */
    public static final byte[] SOUND = {(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80, 0x01, 0x7F, (byte) 0xFC};
    public final AppDriver d = new AppDriver();
    public final File files = new File("target/test-server/" + System.nanoTime(), "files");
    public final CompanyServer server;
    /** The media players the app made, oldest first. */
    public final List<MediaPlayer> players = new ArrayList<>();

    /** Consent given, the server applied, permissions allowed, a camera, and a page of the server open. */
    public MediaDevice() throws Exception {
        files.mkdirs();
        server = CompanyServer.start(0, files.getParentFile());
        d.agreeAndPointAt(server);
        d.grantPermissions();
        d.addCamera();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Intent page = new Intent(d.app(), PrinodexWebViewActivity.class);
        page.putExtra("url", url("/mobile/index.html"));
        d.start(page, -1);
        d.settle();
    }

    public String url(String path) {
        return "http://localhost:" + server.port() + path;
    }

    /** Runs the app, the clock going on 100 ms a turn, until the condition holds. */
    public void waitFor(String what, BooleanSupplier condition) {
        d.waitFor(what, () -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Runs the app for that long (real time; the device's clock goes faster). */
    public void pass(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor("time", () -> System.currentTimeMillis() > end);
    }

    /** A finger goes down on (or up from) the view. */
    public void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0));
        d.settle(100);
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The microphone: a recorder's output file opens on prepare, gets SOUND on start and closes on stop. A silent
     * one captures nothing, and its stop throws as a recorder's does then.
     */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        public static boolean silent;
        /** The recorder last prepared. */
        public static Microphone last;
        private String path;
        private FileOutputStream out;

        @Override
        @Implementation
        protected void setOutputFile(String path) {
            super.setOutputFile(path);
            this.path = path;
        }

        @Override
        @Implementation
        protected void prepare() {
            super.prepare();
            last = this;
            try {
                out = new FileOutputStream(path);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        @Implementation
        protected void start() {
            super.start();
            try {
                out.write(silent ? new byte[0] : SOUND);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        @Implementation
        protected void stop() {
            super.stop();
            try {
                out.close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            if (silent) {
                throw new RuntimeException("stop failed.");
            }
        }
    }
}
