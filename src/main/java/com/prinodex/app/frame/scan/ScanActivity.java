/*
 * Scans with a ZXing-based camera view, in one-dimensional barcode mode when the type extra is
 * BARCODE and QR mode otherwise, and returns a result only once reads agree. Each decode is
 * appended to results; if two of the first three match, the latest read and the callback id are
 * set with RESULT_OK and the activity finishes, otherwise recognition restarts for another read.
 * Camera preview follows onStart and onStop, and the scan view is released in onDestroy.
 */
package com.prinodex.app.frame.scan;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.core.BarcodeType;
import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;

import com.prinodex.app.frame.BaseActivity;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.util.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

public class ScanActivity extends BaseActivity implements QRCodeView.Delegate, View.OnClickListener {
    private static final String TAG = "ScanActivity";
    private ImageButton left;
    private TextView title;


    public final static String BARCODE = "BARCODE"; // 条形码
    public final static String QRCODE = "QRCODE"; // 二维码

    public final static String QRCODE_RESULT = "result";

    private View iv_open_light;
    private View iv_close_light;


    private ZXingView mZXingView;

    private String g_callbackid;

    /**
     * Every decode in arrival order; checkResults only looks at the first three entries.
     */
    private List<String> results;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_bga);
        //QRCode  BARCODE
        String type = getIntent().getStringExtra("type");
        g_callbackid = getIntent().getStringExtra("callbackid");

        results = new ArrayList<>();

        left = (ImageButton) findViewById(R.id.left);

        title = (TextView) findViewById(R.id.title);

        View right = findViewById(R.id.right);
        right.setVisibility(View.GONE);

        left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ScanActivity.this.finish();
            }
        });

        mZXingView = (ZXingView) findViewById(R.id.zxingview);
        mZXingView.setDelegate(this);

        // Any type other than BARCODE, including a missing extra, falls to QR mode.
        if (BARCODE.equals(type)) {
            mZXingView.changeToScanBarcodeStyle();
            mZXingView.setType(BarcodeType.ONE_DIMENSION, null);
            mZXingView.startSpotAndShowRect(); // 显示扫描框，并开始识别
            title.setText(text(R.string.bqrcode_scan));
        } else {
            mZXingView.changeToScanQRCodeStyle();
            mZXingView.setType(BarcodeType.TWO_DIMENSION, null);
            mZXingView.startSpotAndShowRect(); // 显示扫描框，并开始识别

            title.setText(text(R.string.qrcode_scan));
        }

        iv_close_light = findViewById(R.id.iv_close_light);
        iv_close_light.setOnClickListener(this);

        iv_open_light = findViewById(R.id.iv_open_light);
        iv_open_light.setOnClickListener(this);

        StatusBarUtils.setColor(this, Color.WHITE);
        StatusBarUtils.setTextDark(this, false);
    }




    @Override
    protected void onStart() {
        super.onStart();
        // Each return to the foreground reopens the camera and restarts recognition, pairing with
        // stopCamera in onStop.
        mZXingView.startCamera(); // 打开后置摄像头开始预览，但是并未开始识别
        mZXingView.startSpotAndShowRect(); // 显示扫描框，并开始识别
    }

    @Override
    protected void onStop() {
        mZXingView.stopCamera(); // 关闭摄像头预览，并且隐藏扫描框
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mZXingView.onDestroy(); // 销毁二维码扫描控件
        super.onDestroy();
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        Log.i(TAG, "result:" + result);

        results.add(result);
        // Example: reads A, B, then A make checkResults return A and the screen closes; reads A,
        // B, C return null and recognition resumes, and a fourth read makes the size 4, which also
        // closes the screen.
        if (!TextUtils.isEmpty(checkResults(results)) || results.size() > 3) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();

            bundle.putString(QRCODE_RESULT, result);
            bundle.putString("callbackid", g_callbackid);
            intent.putExtras(bundle);
            // After more than three reads without agreement the activity finishes without
            // setResult, so the caller gets no RESULT_OK result.
            if (results.size() <= 3)
                this.setResult(RESULT_OK, intent);
            this.finish();
            return;
        }

        // Recognition is restarted so another read can be reported.
        mZXingView.startSpot(); // 开始识别
    }

    /**
     * Returns the value shared by at least two of the first two or three reads, or null. Fewer
     * than two reads give null; with two, both must be equal; with three or more, index 0 is
     * compared with 1 and 2 before 1 is compared with 2.
     */
    private String checkResults(List<String> results) {
        if (results.size() < 2)
            return null;
        if (results.size() == 2) {
            if (results.get(0).equals(results.get(1)))
                return results.get(0);
            return null;
        }

        if (results.get(0).equals(results.get(1)) || results.get(0).equals(results.get(2)))
            return results.get(0);

        if (results.get(1).equals(results.get(2)))
            return results.get(1);

        return null;
    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {
    }

    @Override
    public void onScanQRCodeOpenCameraError() {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The icons swap so only the one for the next action is visible, and the flashlight is
        // switched to match.
        if (id == R.id.iv_open_light) { //开启闪光灯
                iv_open_light.setVisibility(View.INVISIBLE);
                iv_close_light.setVisibility(View.VISIBLE);
                mZXingView.openFlashlight();
        } else if (id == R.id.iv_close_light) { // 关闭闪光灯
                iv_open_light.setVisibility(View.VISIBLE);
                iv_close_light.setVisibility(View.INVISIBLE);
                mZXingView.closeFlashlight();
        }
    }
}
