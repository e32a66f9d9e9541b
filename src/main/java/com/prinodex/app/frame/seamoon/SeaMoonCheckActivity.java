/*
 * Lets the user enter a dynamic password for the serial passed in the sn extra, checks it through
 * DrarorixHelper when submit is tapped, and returns "0" for a pass or "-1" for a failure under
 * resultStr along with the callback id. A pass also saves and uploads the new device state; every
 * outcome shows a toast and finishes with RESULT_OK.
 */
package com.prinodex.app.frame.seamoon;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prinodex.app.frame.BaseActivity;
import com.prinodex.app.frame.R;

public class SeaMoonCheckActivity extends BaseActivity {
    private final String TAG = getClass().getSimpleName();

    private TextView text_sn;

    private EditText text_pwd;

    private Button btn_submit;

    private String sn;

    private String callbackId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sea_moon_check);
        callbackId = getIntent().getStringExtra("callbackid");
        sn = getIntent().getStringExtra("sn");
        init();
        setEvent();
    }

    private void init() {
        text_sn = findViewById(R.id.text_sn);
        text_pwd = findViewById(R.id.text_pwd);
        btn_submit = findViewById(R.id.btn_submit);

        //回显SN码
        text_sn.setText("sn码：" + sn);
    }

    private void setEvent() {

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check runs on the UI thread on each tap, and the activity finishes with
                // RESULT_OK whatever the outcome, so the caller must read resultStr to tell pass
                // from failure.
                String resultStr = getCheckResult();
                Intent intent = new Intent();
                intent.putExtra("resultStr", resultStr);
                intent.putExtra("callbackid", callbackId);
                SeaMoonCheckActivity.this.setResult(RESULT_OK, intent);
                SeaMoonCheckActivity.this.finish();
            }
        });
    }

    private String getCheckResult() {
        //密码
        String pwd = text_pwd.getText().toString();
        DrarorixHelper drarorixHelper = DrarorixHelper.getInstance();
        String newSnInfo = drarorixHelper.checkPassword(sn, pwd);
        String resultStr = "0";
        String message = "";
        //动态密码验证 -- 通过
        if (newSnInfo.length() > 3) {
            // 更新本地和云端的
            drarorixHelper.updateSnInfo(sn, newSnInfo);

            Log.i(TAG, "动态密码验证通过");
            Log.i(TAG, "newSnInfo：" + newSnInfo);
            resultStr = "0";
            message = "动态密码验证通过";
        } else {
            resultStr = "-1";
            // "-1" is reported as a bad SN string and "0" as a wrong password; any other short
            // string is reported as an unknown error.
            if (newSnInfo.equals("-1")) {
                Log.e(TAG, "SN字符串有错");
                message = "SN字符串有错";
            } else {
                if (newSnInfo.equals("0")) {
                    Log.e(TAG, "动态密码错误");
                    message = "动态密码错误";
                } else {
                    Log.e(TAG, "未知错误");
                    message = "未知错误";
                }
            }
        }

        Toast.makeText(SeaMoonCheckActivity.this, message, Toast.LENGTH_SHORT).show();

        return resultStr;
    }
}
