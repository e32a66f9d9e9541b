package com.prinodex.app.frame.nfc;

import android.app.Activity;
import android.content.Intent;

import com.prinodex.app.frame.R;

/**
 * Starts the NFC screens: reading a tag's text or URI for the page, or writing one to a tag.
 */
public class NFCUtil {
    static final String EXTRA_TYPE = "type";
    static final String EXTRA_CALLBACK_ID = "callbackid";
    static final String EXTRA_TEXT = "text";
    static final String TYPE_TEXT = "text";
    static final String TYPE_URI = "uri";

    /**
     * Reads the text record of the next tag; the result carries "text" and "callbackid".
     */
    public static void startReadNFCActivity(Activity activity, int requestCode, String callbackId) {
        startRead(activity, requestCode, callbackId, TYPE_TEXT);
    }

    /**
     * Reads the URI record of the next tag; the result carries "text" and "callbackid".
     */
    public static void startReadNFCUriActivity(Activity activity, int requestCode, String callbackId) {
        startRead(activity, requestCode, callbackId, TYPE_URI);
    }

    public static void startWriteNFCActivity(Activity activity, String text) {
        startWrite(activity, text, TYPE_TEXT);
    }

    public static void startWriteNFCUriActivity(Activity activity, String uri) {
        startWrite(activity, uri, TYPE_URI);
    }

    private static void startRead(Activity activity, int requestCode, String callbackId, String type) {
        Intent intent = new Intent(activity, NFCReadActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_CALLBACK_ID, callbackId);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.nfc_in, R.anim.nfc_slient);
    }

    private static void startWrite(Activity activity, String text, String type) {
        Intent intent = new Intent(activity, NFCWriteActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_TEXT, text);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.nfc_in, R.anim.nfc_slient);
    }
}
