package com.prinodex.app.frame;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.FragmentActivity;

import com.prinodex.app.frame.language.TextTool;
import com.prinodex.app.frame.them.JmStatusBarUtil;
import com.prinodex.app.frame.util.DialogUtil;
import com.prinodex.app.frame.util.FileUtil;
import com.prinodex.app.frame.util.StatusBarUtils;

/**
 * Base for app activities. It registers itself with MainApplication and applies the saved language
 * and status bar styling.
 */
public abstract class BaseActivity extends FragmentActivity implements BaseMethod {
    protected AppConfig appConfig;
    protected NfcAdapter mNfcAdapter;
    protected PendingIntent mPendingIntent;
    protected MainApplication mainApp;
    protected TextTool textTool;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mainApp = MainApplication.getMainApp();
        // appConfig must be set before updateResource, which reads the saved language from it.
        this.appConfig = AppConfig.getInstance();
        this.mainApp.addActivity(this);
        this.textTool = TextTool.getInstance();
        FileUtil.initFolder();
        // Android only accepts FEATURE_NO_TITLE before content is set, so it must stay ahead of
        // setContentView in subclasses.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        JmStatusBarUtil.setStatusBarFontColor(getWindow());
        updateResource();
    }

    protected void updateResource() {
        TextTool.updateResource(this, this.appConfig.getLanguage());
    }

    /**
     * Activities marked FullScreenActivity get a transparent status bar. All others get white
     * with dark text.
     */
    protected void after() {
        if (!(this instanceof FullScreenActivity)) {
            StatusBarUtils.setColor(this, Color.WHITE);
            StatusBarUtils.setTextDark(this, true);
            return;
        }
        StatusBarUtils.setTransparent(this);
    }

    public static boolean isDarkColor(int color) {
        return ColorUtils.calculateLuminance(color) < 0.5d;
    }

    public void navigationBarStatusBar(Activity activity) {
        // Immersive sticky flags exist only from API 19. 5894 is 0x1706, the layout-stable,
        // hide-navigation and fullscreen flags combined with their layout variants.
        if (Build.VERSION.SDK_INT >= 19) {
            // immersive sticky full screen, hiding status and navigation bars
            int visibility = 5894;
            activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
        }
    }

    @Override
    public String text(int resId) {
        return this.textTool.getText(resId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The NFC setup only runs when the "nfc" config is "use". Detected tags go to
        // EmptyActivity.
        if ("use".equals(this.appConfig.getConfig(AppConfig.PROP_NFC))) {
            this.mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
            Intent intent = new Intent(this, EmptyActivity.class);
            this.mPendingIntent = tagPendingIntent(intent);
        }
    }

    /**
     * The PendingIntent NFC dispatch opens: the system adds the tag to the intent, so it must stay
     * mutable (Android 12 wants it said).
     */
    protected PendingIntent tagPendingIntent(Intent intent) {
        int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
        return PendingIntent.getActivity(this, 0, intent, flags);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is null on devices without NFC, so dispatch is skipped there.
        if ("use".equals(this.appConfig.getConfig(AppConfig.PROP_NFC)) && this.mNfcAdapter != null) {
            this.mNfcAdapter.enableForegroundDispatch(this, this.mPendingIntent, null, null);
        }
    }

    @Override
    protected void onDestroy() {
        // The loading dialog is shared statically. It is dismissed and its reference cleared so it
        // does not outlive this activity.
        this.mainApp.removeActivity(this);
        Dialog dialog = DialogUtil.getLoadingDialog();
        if (dialog != null) {
            dialog.dismiss();
            DialogUtil.setLoadingDialog(null);
        }
        super.onDestroy();
    }
}
