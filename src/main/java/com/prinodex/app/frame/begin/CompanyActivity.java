/*
 * Lets the user configure which server the app talks to by scanning a QR code with the camera. A
 * scan first asks for camera permission through PermissionX and, once it is granted, opens
 * CaptureActivity for a result. The returned text must start with "skyNet" and is then applied
 * through NetWorkUtil.changeWebSet, after which the app restarts, sometimes only after
 * UpdateSmartConfig reports back. The isOpenScan flag is shared between the permission callback
 * and onActivityResult so that one tap sequence opens at most one scanner.
 */
package com.prinodex.app.frame.begin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.request.ExplainScope;
import com.permissionx.guolindev.request.ForwardScope;
import com.prinodex.app.frame.BaseActivity;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.config.UpdateSmartConfig;
import com.prinodex.app.frame.scan.CaptureActivity;
import com.prinodex.app.frame.util.NetWorkUtil;
import com.prinodex.app.frame.util.SkipUtil;
import com.prinodex.app.frame.util.StatusBarUtils;
import com.prinodex.app.frame.util.ToastUtil;

import java.util.List;

public class CompanyActivity extends BaseActivity {

    /**
     * Request code passed to startActivityForResult for the scanner and matched again in
     * onActivityResult.
     */
    public static final int SCAN_2D = 45;//2D

    /**
     * Set only when permission is granted and the scanner is launched, and cleared on any activity
     * result, so repeated taps while the scanner is open do nothing.
     */
    private boolean isOpenScan = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compony);
        StatusBarUtils.setTransparent(this);
        StatusBarUtils.setTextDark(this, true);
    }

    /**
     * The View parameter only gives the method the shape of a click handler and is ignored.
     */
    public void scan(View view) {
        scan();
    }

    public void scan() {
        if(isOpenScan){
            return;
        }
        // Explains the need for the camera before asking, and offers the system settings screen
        // when the permission can no longer be requested; if any permission is denied, nothing is
        // launched and the flag stays false.
        PermissionX.init(this)
                .permissions(
                        "android.permission.CAMERA"
                )
                .explainReasonBeforeRequest()
                .onExplainRequestReason((ExplainScope scope, List<String> deniedList)-> {
                                scope.showRequestReasonDialog(deniedList, "\u626b\u63cf\u4e8c\u7ef4\u7801\u9700\u8981\u4f7f\u7528\u6444\u50cf\u5934", "\u5141\u8bb8", "\u4e0d\u5141\u8bb8"); }
                )
                .onForwardToSettings(( ForwardScope scope, List<String> deniedList)-> {
                                scope.showForwardToSettingsDialog(deniedList, "\u60a8\u9700\u8981\u5230\u7cfb\u7edf\u8bbe\u7f6e\u5185\u5f00\u542f\u6444\u50cf\u5934\u6743\u9650", "\u786e\u5b9a", "\u53d6\u6d88");
                })
                .request(( allGranted,  grantedList,  deniedList)-> {
                        if (allGranted) {
                            isOpenScan = true;
                            Intent intent = new Intent(this, CaptureActivity.class);
                            intent.putExtra("chooseImg", true);
                            startActivityForResult(intent, SCAN_2D);
                        }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared before the request code is checked, so a result from any activity re-enables
        // scanning.
        isOpenScan = false;
        // A cancelled scan that returns no data goes to the superclass and changes no
        // configuration.
        if (requestCode == SCAN_2D && data != null) {
            String str = data.getStringExtra("result");
            setAppConfig(str);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setAppConfig(String str) {

        // The prefix test uses the trimmed text, so surrounding spaces are tolerated; null, blank
        // or other text shows a toast and leaves the configuration untouched.
        if (str == null || str.trim().length() == 0 || !str.trim().startsWith("skyNet")) {
            ToastUtil.toastLong(R.string.please_sacn_correct_code);
            return;
        }
        // restartApp() runs on both branches. On true it waits until UpdateSmartConfig calls back.
        if(NetWorkUtil.changeWebSet(this, appConfig, str, false)){
            new UpdateSmartConfig(this, ()-> restartApp()).updateSmartconfig();
        } else {
            restartApp();
        }
    }

    private void restartApp() {
        SkipUtil.restart(this);
    }

    /**
     * Applies a fixed built-in configuration string that passes the prefix check, so the app can
     * be tried without scanning a code.
     */
    public void tryOn(View view) {
        String str = "skyNet;https;app.example;443";
        setAppConfig(str);
    }
}
