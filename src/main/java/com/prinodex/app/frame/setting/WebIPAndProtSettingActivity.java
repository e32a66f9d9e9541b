/*
 * Lets the user edit the server host and port stored in appConfig, with both fields prefilled from
 * the saved values. Cancel closes the screen. OK also just closes it when neither field changed.
 * Otherwise it asks for confirmation, and only on confirmation writes both values, resets the
 * login state through mainApp and sends the user to login. The intent extra "clickWitch" decides
 * which field takes focus first.
 */
package com.prinodex.app.frame.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.prinodex.app.frame.BaseActivity;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.begin.LoginUtil;

public class WebIPAndProtSettingActivity extends BaseActivity implements View.OnClickListener {

    private EditText et_webport, et_webip;
    private Button btn_cancel, btn_ok;
    private AlertDialog mConfirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_web_setting);
        initView();
        initSetting();
    }

    private void initView() {
        et_webport = findViewById(R.id.et_webport);
        et_webip = findViewById(R.id.et_webip);
        btn_cancel = findViewById(R.id.btn_cancel);
        btn_ok = findViewById(R.id.btn_ok);
        btn_cancel.setOnClickListener(this);
        btn_ok.setOnClickListener(this);
    }

    /**
     * The "port" and "host" configs fill the fields. mainApp is assigned here because the confirm
     * handler in webSet calls resetLoginStatus on it.
     */
    private void initSetting() {
        mainApp = (MainApplication) getApplication();
        et_webport.setText(appConfig.getConfig("port"));
        et_webip.setText(appConfig.getConfig("host"));
        // Only the exact value "webport" focuses the port field. Any other value, or no extra at
        // all, focuses the host field, since equals on the literal accepts null.
        if ("webport".equals(getIntent().getStringExtra("clickWitch"))) {
            et_webport.requestFocus();
        } else {
            et_webip.requestFocus();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_ok:
                webSet();
                break;
            default:
                break;
        }
    }

    /**
     * 设置IP和端口号
     */
    private void webSet() {
        // The check is exact string equality on both fields, so a value that differs only by added
        // spaces counts as a change and opens the confirmation dialog.
        if (appConfig.getConfig("host").equals(et_webip.getText().toString())
                && appConfig.getConfig("port").equals(et_webport.getText().toString())) {
            finish();
            return;
        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
            mConfirmDialog = new AlertDialog.Builder(this).setMessage(text(R.string.modify_config_will_log_out_sure))
                    .setPositiveButton(text(R.string.sure), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both values are saved before the login state is reset and the login
                            // screen is opened, so anything reading the config after the jump sees
                            // the new host and port.
                            appConfig.setConfig("host", et_webip.getText().toString());
                            appConfig.setConfig("port", et_webport.getText().toString());
                            // 清空登录信息，以便重新登录
                            mainApp.resetLoginStatus();
                            LoginUtil.skipToLogin(WebIPAndProtSettingActivity.this);
                            finish();
                        }
                    })
                    .setNegativeButton(text(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .create();
            // With cancel disabled, the dialog can end only through one of its two buttons, and
            // both of them finish this activity.
            mConfirmDialog.setCancelable(false);
            mConfirmDialog.show();
        }

    }


}
