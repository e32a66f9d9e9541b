/*
 * Writes the page's text, or a URI when isUriType() says so, as a single NDEF record onto the next
 * tag presented. onTag builds the message from the intent's "text" extra, then runs the blocking
 * write on a background thread. Back on the UI thread it toasts the outcome and clears the busy
 * flag. The screen finishes only after a successful write, so after a failure the user can present
 * a tag again.
 */
package com.prinodex.app.frame.nfc;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;

import com.prinodex.app.frame.util.ToastUtil;

import java.io.IOException;
import java.util.Locale;

/**
 * Writes the page's text (or URI) as an NDEF record to the tag presented.
 */
public class NFCWriteActivity extends NFCActivity {
    /**
     * True from the moment a write starts until its result is handled on the UI thread; tags seen
     * in between are ignored, so a second write never starts on top of the first.
     */
    private boolean writing;

    @Override
    protected String getPrompt() {
        return "请将要写入的NFC标签靠近手机背面";
    }

    @Override
    protected void onTag(Tag tag) {
        if (writing) {
            return;
        }
        String text = getIntent().getStringExtra(NFCUtil.EXTRA_TEXT);
        NdefRecord record = isUriType() ? NdefRecord.createUri(text)
                : NdefRecord.createTextRecord(Locale.getDefault().getLanguage(), text);
        NdefMessage message = new NdefMessage(record);
        // Set before the thread starts, so a tag arriving at once after this call is already
        // dropped.
        writing = true;
        // Tag I/O blocks, so it runs off the UI thread.
        new Thread(() -> {
            String error = write(tag, message);
            runOnUiThread(() -> {
                writing = false;
                if (error == null) {
                    ToastUtil.toastLong("写入成功");
                    // Only success closes the screen; each error path keeps it open with the
                    // reason toasted.
                    finish();
                } else {
                    ToastUtil.toastLong(error);
                }
            });
        }).start();
    }

    /**
     * null when written, else why not.
     */
    private static String write(Tag tag, NdefMessage message) {
        Ndef ndef = Ndef.get(tag);
        if (ndef == null) {
            return "该标签不支持NDEF";
        }
        try {
            ndef.connect();
            if (!ndef.isWritable()) {
                return "该标签为只读";
            }
            // Checking the encoded size against the tag's capacity first gives a specific message
            // instead of a generic I/O failure from the write.
            if (message.getByteArrayLength() > ndef.getMaxSize()) {
                return "内容超出标签容量";
            }
            ndef.writeNdefMessage(message);
            return null;
        } catch (IOException | FormatException e) {
            return "写入失败，请重试";
        } finally {
            try {
                ndef.close();
            } catch (IOException ignored) {
            }
        }
    }
}
