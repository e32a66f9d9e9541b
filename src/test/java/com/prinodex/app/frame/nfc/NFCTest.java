/*
 * Robolectric tests of the app's NFC reading and writing, driven through AppDriver as a logged-in
 * user would. A page command opens the read or write screen. present() then builds a Tag backed by
 * a proxy chip service and fires it through the PendingIntent the screen registered with the
 * shadow NfcAdapter. The proxy records every message passed to ndefWrite in written, so write
 * tests can inspect it. Each test must call logIn first, because stop() uses the server that logIn
 * starts.
 */
package com.prinodex.app.frame.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.prinodex.app.frame.AppDriver;
import com.prinodex.app.frame.EmptyActivity;
import com.prinodex.app.frame.LoginSteps;

import companyserver.CompanyServer;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NFCTest {
    /**
     * JUnit builds a new instance for each test, so this driver and the written list start fresh
     * every time.
     */
    private final AppDriver d = new AppDriver();
    private CompanyServer server;
    /**
     * Holds each message the proxy chip received through ndefWrite, in the order of the writes.
     */
    private final List<NdefMessage> written = new ArrayList<>();

    /** Logged in to the main tabs; with nfcInUse the server's config says "nfc": "use". */
    private void logIn(boolean nfcInUse) throws Exception {
        // The NFC feature and an enabled adapter are set before login, so the app finds NFC
        // available when its screens start.
        shadowOf(d.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(d.app())).setEnabled(true);
        // The two strings go to LoginSteps, which gives the server's config "nfc": "use" right
        // after "args": {; an empty array leaves the config unchanged.
        server = LoginSteps.logIn(d, "alice", nfcInUse ? new String[]{"\"args\": {", "\"args\": {\"nfc\": \"use\","} : new String[0]);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** A tag holding the message, presented to the phone: the system fills the screen's dispatch intent with it. */
    private void present(NdefMessage message, boolean writable) throws Exception {
        // These extras are what Ndef reads for the tag: the cached message, a 128-byte capacity, a
        // read-write or read-only card state, and type 2.
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 128);
        // The card state is what the write screen checks when it decides whether to refuse with
        // its read-only toast.
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, writable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        // Answers every chip-service call: int methods return 0 and boolean methods return true.
        // An ndefWrite call also has its second argument, the message, stored.
        INfcTag chip = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class}, (p, m, a) -> {
            if (m.getName().equals("ndefWrite")) {
                written.add((NdefMessage) a[1]);
            }
            return m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? true : null;
        });
        Tag tag = new Tag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 1, 0, chip);
        tag.setConnectedTechnology(TagTechnology.NDEF); // what Ndef.connect() does, which Robolectric skips
        Intent found = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
        // Sending through the adapter's registered PendingIntent delivers the tag to whichever
        // activity enabled foreground dispatch, as the system would; settle() then runs the work
        // this posts.
        shadowOf(NfcAdapter.getDefaultAdapter(d.app())).getIntent().send(d.app(), 0, found);
        d.settle();
    }

    @Test
    public void nfcReadAnswersTheTagsTextToThePage() throws Exception {
        logIn(false);
        d.js("[{\"mode\":\"nfcRead\",\"callbackid\":\"r1\",\"type\":\"text\"}]");
        assertTrue(d.top() instanceof NFCReadActivity);
        present(new NdefMessage(NdefRecord.createTextRecord("zh", "门禁 A-12")), false);
        // The answer is a JavaScript call carrying the callback id and the record's text without
        // its language code.
        assertEquals(Arrays.asList("javascript:mobile.onNativeResult(\"r1\",\"门禁 A-12\")"), d.answers);
    }

    @Test
    public void nfcReadOfAUriAndOfATagWithoutOne() throws Exception {
        logIn(false);
        d.js("[{\"mode\":\"nfcRead\",\"callbackid\":\"r2\",\"type\":\"uri\"}]");
        // A text record where a URI was asked for gives a toast and leaves the read screen open
        // for another tag.
        present(new NdefMessage(NdefRecord.createTextRecord("en", "no uri here")), false);
        assertEquals("未读取到标签内容", d.lastToast());
        assertTrue(d.top() instanceof NFCReadActivity);
        present(new NdefMessage(NdefRecord.createUri("https://example.com/door/7")), false);
        // Slashes reach the page escaped as \/ inside the answer string.
        assertEquals(Arrays.asList("javascript:mobile.onNativeResult(\"r2\",\"https:\\/\\/example.com\\/door\\/7\")"), d.answers);
    }

    @Test
    public void nfcWriteWritesTheTextToTheTag() throws Exception {
        logIn(false);
        d.js("[{\"mode\":\"nfcWrite\",\"type\":\"text\",\"text\":\"工位 3\"}]");
        assertTrue(d.top() instanceof NFCWriteActivity);
        present(new NdefMessage(NdefRecord.createTextRecord("en", "old")), true);
        // Polls until the write screen has closed, which happens only after its write has
        // finished.
        d.waitFor("the write", () -> !(d.top() instanceof NFCWriteActivity));
        assertEquals("写入成功", d.lastToast());
        assertEquals(1, written.size());
        NdefRecord record = written.get(0).getRecords()[0];
        // A text record's payload starts with a status byte and the language code, so only its end
        // is compared.
        assertTrue(new String(record.getPayload(), StandardCharsets.UTF_8).endsWith("工位 3"));
    }

    @Test
    public void nfcWriteOfAUriAndToAReadOnlyTag() throws Exception {
        logIn(false);
        d.js("[{\"mode\":\"nfcWrite\",\"type\":\"uri\",\"text\":\"https://example.com/a\"}]");
        present(new NdefMessage(NdefRecord.createTextRecord("en", "locked")), false);
        // A read-only tag is refused and the screen stays open, so the second, writable tag still
        // gets the URI.
        d.waitFor("the refusal", () -> "该标签为只读".equals(d.lastToast()));
        assertTrue(d.top() instanceof NFCWriteActivity);
        present(new NdefMessage(NdefRecord.createTextRecord("en", "old")), true);
        d.waitFor("the write", () -> !written.isEmpty());
        assertEquals("https://example.com/a", written.get(0).getRecords()[0].toUri().toString());
    }

    @Test
    public void withNfcInUseTagsGoToEmptyActivity() throws Exception {
        logIn(true);
        Activity main = d.top();
        // With nfc in use, the main tabs enable foreground dispatch themselves, through a mutable
        // activity PendingIntent aimed at EmptyActivity.
        assertSame(main, shadowOf(NfcAdapter.getDefaultAdapter(d.app())).getEnabledActivity());
        PendingIntent dispatch = shadowOf(NfcAdapter.getDefaultAdapter(d.app())).getIntent();
        assertTrue(shadowOf(dispatch).isActivity() && (shadowOf(dispatch).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);
        Intent target = shadowOf(dispatch).getSavedIntent();
        assertEquals(EmptyActivity.class.getName(), target.getComponent().getClassName());
        present(new NdefMessage(NdefRecord.createTextRecord("en", "x")), false);
        // A tag sent through that intent leaves the main tabs on top.
        assertSame(main, d.top());
    }
}
