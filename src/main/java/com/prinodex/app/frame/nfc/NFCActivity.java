/*
 * Base for screens that read NFC tags. onCreate shows a full-screen prompt from getPrompt and
 * checks for an adapter. onResume and onPause switch foreground dispatch on and off, and
 * onNewIntent passes each delivered tag to the subclass's onTag. The dispatch intent points back
 * at the same class with SINGLE_TOP, so a tag arrives as a new intent to this running instance
 * instead of opening a new screen. Subclasses supply getPrompt and onTag, and can call isUriType
 * to check the starting intent.
 */
package com.prinodex.app.frame.nfc;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.prinodex.app.frame.BaseActivity;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.util.ToastUtil;

/**
 * An NFC screen: while it is in front, every tag presented comes to onTag.
 */
public abstract class NFCActivity extends BaseActivity {
    private NfcAdapter nfcAdapter;
    private PendingIntent tagIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView prompt = new TextView(this);
        prompt.setText(getPrompt());
        prompt.setGravity(Gravity.CENTER);
        prompt.setTextColor(Color.DKGRAY);
        prompt.setBackgroundColor(Color.WHITE);
        prompt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // Tapping anywhere on the prompt closes the screen.
        prompt.setOnClickListener(v -> finish());
        setContentView(prompt);
        after();

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Without an adapter the screen closes at once and nfcAdapter stays null, which is why
        // onResume and onPause check it.
        if (nfcAdapter == null) {
            ToastUtil.toastLong("设备不支持NFC");
            finish();
            return;
        }
        Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        tagIntent = tagPendingIntent(intent);
        // A disabled adapter does not close the screen. The user is sent to settings, and dispatch
        // is enabled again when onResume runs on return.
        if (!nfcAdapter.isEnabled()) {
            ToastUtil.toastLong("请先打开NFC");
            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            // Null filters and tech lists accept every tag type while this screen is in front.
            nfcAdapter.enableForegroundDispatch(this, tagIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null) {
            onTag(tag);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.nfc_slient, R.anim.nfc_out);
    }

    /**
     * True only when the starting intent's NFCUtil.EXTRA_TYPE equals NFCUtil.TYPE_URI; a missing
     * extra gives false.
     */
    protected boolean isUriType() {
        return NFCUtil.TYPE_URI.equals(getIntent().getStringExtra(NFCUtil.EXTRA_TYPE));
    }

    protected abstract String getPrompt();

    protected abstract void onTag(Tag tag);
}
