/*
 * Hosts TabSettingsFragment in fl_settingforlogin and passes its entry point in the comWhere
 * argument: the intent's extra if one is present, otherwise activity when logged in or login when
 * not. On back, the fragment's isChangeWebSet flag decides between going to the login screen and
 * simply finishing.
 */
package com.prinodex.app.frame.setting;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.prinodex.app.frame.BaseActivity;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.begin.LoginUtil;

public class SettingActivity extends BaseActivity {

    private TabSettingsFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settingforlogin);
        View fl=findViewById(R.id.fl_settingforlogin);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            fl.setBackground(getResources().getDrawable(R.mipmap.header_bg,null));
        }
        FragmentManager fm=getSupportFragmentManager();
        FragmentTransaction ft=fm.beginTransaction();
        try {
            fragment=new TabSettingsFragment();
            String comWhere = getIntent().getStringExtra("comWhere");
            // TextUtils.isEmpty covers both a missing extra and an empty string.
            if(TextUtils.isEmpty(comWhere)){
                comWhere=MainApplication.getMainApp().isLoginStatus()?"activity":"login";
            }
            Bundle bundle=new Bundle();
            bundle.putString("comWhere",comWhere);
            fragment.setArguments(bundle);
            ft.replace(R.id.fl_settingforlogin,fragment);
            ft.commit();
        }catch (Exception e){e.printStackTrace();}
        super.after();
    }


    @Override
    public void onBackPressed() {
        // The default back handling runs first; then the user goes to login if the fragment
        // changed web settings, and otherwise finish is called.
        super.onBackPressed();
        if(fragment.isChangeWebSet){
            LoginUtil.skipToLogin(SettingActivity.this);
        }else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
