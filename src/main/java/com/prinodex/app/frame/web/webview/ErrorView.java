/*
 * Builds the connection-error view that replaces a page. It inflates connect_error_layout and
 * always shows the settings button, but shows the offline-mode label only when AppConfig reports
 * offline mode. Refresh reloads the given WebViewContainer, and settings opens SettingActivity
 * from the given activity.
 */
package com.prinodex.app.frame.web.webview;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.setting.SettingActivity;

public class ErrorView {
    public static View getErrorViewGroup(final MainApplication application, final Activity activity,
                                           final WebViewContainer webViewContainer){
        // With a null root, the layout's own layout_ parameters are not applied here, so the
        // parent it is later added to decides its size.
        View errorViewGroup = LayoutInflater.from(application).
                inflate(R.layout.connect_error_layout, null, false);
        Button btnRefresh = errorViewGroup.findViewById(R.id.btn_refresh);
        Button btnSetting = errorViewGroup.findViewById(R.id.btn_setting);
        btnSetting.setVisibility(View.VISIBLE);
        View tvMode = errorViewGroup.findViewById(R.id.tv_mode);
        if(AppConfig.getInstance().isOffLineMode()){
            tvMode.setVisibility(View.VISIBLE);
        }else{
            tvMode.setVisibility(View.GONE);
        }
        btnRefresh.setOnClickListener(v -> webViewContainer.reload());
        btnSetting.setOnClickListener(v -> activity.startActivity(new Intent(activity, SettingActivity.class)));
        return errorViewGroup;
    }
}
