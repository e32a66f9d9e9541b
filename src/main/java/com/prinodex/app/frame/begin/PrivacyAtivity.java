/*
 * Privacy consent screen. It shows the app name and links to the privacy policy and the user
 * agreement, both opened in PrinodexWebViewActivity. Agreeing stores consent and initializes the
 * application. Agree and cancel both finish with RESULT_OK, so a caller such as SplashActivity
 * must read the stored consent to tell them apart.
 */
package com.prinodex.app.frame.begin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prinodex.app.frame.BaseActivity;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.language.TextTool;
import com.prinodex.app.frame.web.activity.PrinodexWebViewActivity;

public class PrivacyAtivity extends BaseActivity {

    public static void skipPrivacy(Activity context) {
        PrinodexWebViewActivity.start(context, "https://admin.example/mobile/apk/privacy.html", TextTool.getInstance().getText(R.string.privacy_title));
    }

    public static void skipUserAgreement(Activity context) {
        PrinodexWebViewActivity.start(context, "https://admin.example/mobile/apk/user.html", TextTool.getInstance().getText(R.string.user_privacy_title));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        TextView app = findViewById(R.id.app);
        app.setText(textTool.getText(R.string.app_name) + " APP");
    }

    public void skipPrivacy(View view) {
        skipPrivacy(this);
    }

    public void skipUserPrivacy(View view) {
        skipUserAgreement(this);
    }

    public void agree(View view) {
        // Consent is saved before initApp runs.
        appConfig.agreePrivacy();
        mainApp.initApp();
        finishPage();
    }

    private void finishPage() {
        // The same result is returned on cancel, so the result code says nothing about consent.
        setResult(RESULT_OK, new Intent());
        finish();
        // This exit animation pairs with the enter animation SplashActivity uses when opening this
        // screen.
        overridePendingTransition(R.anim.nfc_slient, R.anim.nfc_out);
    }

    public void cancel(View view) {
        finishPage();
    }

}
