/*
 * Shows TabSettingsFragment with comWhere fixed to login, and forwards permission results and
 * resume events to it. Back always returns to the login screen, and onDestroy removes this
 * activity from the application's activity list.
 */
package com.prinodex.app.frame.setting;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.prinodex.app.frame.BaseActivity;
import com.prinodex.app.frame.LifeCycleListener;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.begin.LoginUtil;

public class SettingForLoginActivity extends BaseActivity{

    private TabSettingsFragment fragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settingforlogin);
        View fl=findViewById(R.id.fl_settingforlogin);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            fl.setBackground(getDrawable(R.mipmap.header_bg));
        }
        FragmentManager fm=getSupportFragmentManager();
        FragmentTransaction ft=fm.beginTransaction();
        try {
            fragment=new TabSettingsFragment();
            Bundle bundle=new Bundle();
            bundle.putString("comWhere","login");
            fragment.setArguments(bundle);
            ft.replace(R.id.fl_settingforlogin,fragment);
            ft.commit();
        }catch (Exception e){e.printStackTrace();}
        super.after();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results go straight to the fragment without calling super; fragment is the
        // instance created in onCreate.
        fragment.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    @Override
    public void onBackPressed() {
        // Back does not call super; it always hands off to LoginUtil.skipToLogin.
        LoginUtil.skipToLogin(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fragment's onResume(null) hook is called on each activity resume, but only when the
        // fragment implements LifeCycleListener.
        if(fragment instanceof LifeCycleListener){
            fragment.onResume(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters from MainApplication's activity list after the base class teardown.
        MainApplication.getMainApp().removeActivity(this);
    }

}
