package com.prinodex.app.frame.nfc;

import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;

import com.prinodex.app.frame.util.ToastUtil;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Reads the text (or URI) record of the tag presented and returns it, with the page's callback id,
 * as "text" and "callbackid".
 */
public class NFCReadActivity extends NFCActivity {

    @Override
    protected String getPrompt() {
        return "请将NFC标签靠近手机背面";
    }

    @Override
    protected void onTag(Tag tag) {
        Ndef ndef = Ndef.get(tag);
        NdefMessage message = ndef == null ? null : ndef.getCachedNdefMessage();
        String text = message == null ? null : read(message, isUriType());
        if (text == null) {
            ToastUtil.toastLong("未读取到标签内容");
            return;
        }
        Intent data = new Intent();
        data.putExtra(NFCUtil.EXTRA_TEXT, text);
        data.putExtra(NFCUtil.EXTRA_CALLBACK_ID, getIntent().getStringExtra(NFCUtil.EXTRA_CALLBACK_ID));
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The first text record's text, or the first record's URI; null when there is none.
     */
    private static String read(NdefMessage message, boolean uri) {
        for (NdefRecord record : message.getRecords()) {
            if (uri) {
                Uri value = record.toUri();
                if (value != null) {
                    return value.toString();
                }
            } else if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN
                    && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                return readText(record.getPayload());
            }
        }
        return null;
    }

    /**
     * A text record's payload: a status byte (bit 7 set for UTF-16, bits 0-5 the language code's
     * length), the language code, then the text.
     */
    private static String readText(byte[] payload) {
        if (payload.length == 0) {
            return "";
        }
        Charset charset = Charset.forName((payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16");
        int languageLength = payload[0] & 0x3F;
        int start = Math.min(1 + languageLength, payload.length);
        return new String(payload, start, payload.length - start, charset);
    }
}
