/*
 * Scans a QR code either live through the camera view or from one image picked from the gallery,
 * and returns the decoded text with the caller's callback id as the activity result. Both paths
 * end in onScanQRCodeSuccess, which sets RESULT_OK and finishes. The gallery path needs the
 * chooseImg extra to show the album button, then a full camera permission grant, then the picked
 * image decoded on a background task. The torch flag is shared by the two light buttons and the
 * reader view.
 */
package com.prinodex.app.frame.scan;

import android.Manifest;
import android.content.Intent;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.zxing.QRCodeDecoder;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.language.LanguageConfig;
import com.permissionx.guolindev.PermissionX;
import com.prinodex.app.frame.BaseActivity;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.language.TextTool;
import com.prinodex.app.frame.paint.GlideEngine;
import com.prinodex.app.frame.util.ToastUtil;

import java.util.List;

public class CaptureActivity extends BaseActivity implements QRCodeReaderView.OnQRCodeReadListener, View.OnClickListener {
	
	private static final String TAG = CaptureActivity.class.getSimpleName();
	
	private ImageButton left;

	public final static String QRCODE_RESULT = "result";
	
	private TextView title;

	private PointsOverlayView pointsOverlayView;
	
	private QRCodeReaderView qrCodeReaderView;
	
	private View iv_open_light;
	
	private View iv_close_light;
	
	/**
	 * Torch state mirrored into the reader view; it starts false, so the torch is off when init
	 * applies it.
	 */
	private boolean torchEnabled;
	
	/**
	 * Read from the launching intent and echoed back unchanged with the result, so the caller can
	 * match the reply to its request.
	 */
	private String g_callbackid;
	
	/**
	 * Set on the first live decode and never cleared, so later frames reported by the reader view
	 * are ignored and only one result is sent.
	 */
	private boolean isGetQrCodeInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
		Intent intent = getIntent();
		g_callbackid = intent.getStringExtra("callbackid");
		// 如果选择从相册图像中识别二维码
		boolean chooseImg = intent.getBooleanExtra("chooseImg", false);
		init(chooseImg);
		
		iv_close_light = findViewById(R.id.iv_close_light);
        iv_close_light.setOnClickListener(this);
        
        iv_open_light = findViewById(R.id.iv_open_light);
        iv_open_light.setOnClickListener(this);
		
		super.after();
	}
	
	private void init(boolean chooseImg) {
		left = (ImageButton) findViewById(R.id.left);
		
		title = (TextView) findViewById(R.id.title);
		title.setText(text(R.string.qrcode_scan));
		
		View right = findViewById(R.id.right);
		right.setVisibility(View.GONE);
		// The album button only appears when the caller passed chooseImg as true; otherwise only
		// live camera scanning is offered.
		if(chooseImg) {
			// 从图库选择
			Button right_btn = (Button) findViewById(R.id.btn_right);
			right_btn.setVisibility(View.VISIBLE);
			right_btn.setText(R.string.album); 
			right_btn.setOnClickListener( e -> CaptureActivity.this.chooseImgToScan(e) );
		}
		
		left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CaptureActivity.this.finish();
			}
		});
		
		pointsOverlayView = (PointsOverlayView) findViewById(R.id.points_overlay_view);
		
		qrCodeReaderView = (QRCodeReaderView) findViewById(R.id.qrdecoderview);
		qrCodeReaderView.setOnQRCodeReadListener(this);
		qrCodeReaderView.setQRDecodingEnabled(true);
		// Autofocus is retriggered every 2000 ms.
		qrCodeReaderView.setAutofocusInterval(2000L);
		qrCodeReaderView.setTorchEnabled(torchEnabled);
		qrCodeReaderView.setFrontCamera();
		qrCodeReaderView.setBackCamera();
	}
	
	/** 选择相册中的图像 ，开始扫描二维码 **/
	private void chooseImgToScan(View v) {
		// The album opens only when every requested permission is granted; on any denial the
		// request callback does nothing and the screen stays on live scanning.
		PermissionX.init(this).permissions(Manifest.permission.CAMERA).explainReasonBeforeRequest()
				.onExplainRequestReason( (scope, deniedList) -> {
					String message = "扫描二维码需要使用摄像头";
					scope.showRequestReasonDialog(deniedList, message, "允许", "不允许");
				} ).onForwardToSettings( (scope, deniedList) -> {
					String message = "您需要到系统设置内开启摄像头权限";
					scope.showForwardToSettingsDialog(deniedList, message, "确定", "取消");
				} ).request( (allGranted, grantedList, deniedList) -> {
					if ( allGranted ) {
						openAlbum();
					}
				} );
	}
	
	/**开始扫描动作 -- 扫描相册的图像**/
	private void openAlbum() {
		String language = textTool.getLanguage();
		int pictureLanguage = LanguageConfig.CHINESE; // 默认汉语
		// Any language other than TextTool.EN, including null, leaves the picker in Chinese.
		if (TextTool.EN.equals(language)) {
			// 英文
			pictureLanguage = LanguageConfig.ENGLISH;
		}
		// 进入相册
		PictureSelector.create(this).openGallery(PictureMimeType.ofImage())
			 .isCamera(false) //是否显示拍摄
			 .selectionMode(PictureConfig.SINGLE).isGif(false)// 是否GIF //单图
			 .setLanguage(pictureLanguage) //设置语言
			 .isCompress(true)// 是否压缩
			 .synOrAsy(true)//同步压缩
			 .imageEngine(GlideEngine.createGlideEngine())// 图片加载引擎
			 .forResult(PictureConfig.CHOOSE_REQUEST);//结果回调onActivityResult code
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks and any other non-OK result are dropped before the request code is
		// checked.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == PictureConfig.CHOOSE_REQUEST) {
			if (data == null)
				return;
            List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
            // SINGLE selection mode means the first entry is the picked image.
            LocalMedia localMedia = selectList.get(0);
            // 图片选择结果回调
            String picturePath = localMedia.getCompressPath();
            new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					// Decoding runs off the UI thread; an image with no readable code yields an
					// empty or null string.
					return QRCodeDecoder.syncDecodeQRCode(picturePath);
				}

				@Override
				protected void onPostExecute(String result) {
					// A null or empty decode shows a failure toast and keeps the activity open, so
					// the user can pick again or scan live.
					if (TextUtils.isEmpty(result)) {
						CaptureActivity.this.runOnUiThread(() -> {
							ToastUtil.toastLong(R.string.get_code_info_faile);
						});
					} else {
						CaptureActivity.this.runOnUiThread(() -> CaptureActivity.this.onScanQRCodeSuccess(result));
					}
				}
			}.execute();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The two light icons swap visibility so only the one for the next action shows; both
		// branches flip the same torch flag.
		if (id == R.id.iv_open_light) { //开启闪光灯
	            iv_open_light.setVisibility(View.INVISIBLE);
	            iv_close_light.setVisibility(View.VISIBLE);
	            toggleFlashLight();
		} else if (id == R.id.iv_close_light) { // 关闭闪光灯
	            iv_open_light.setVisibility(View.VISIBLE);
	            iv_close_light.setVisibility(View.INVISIBLE);
	            toggleFlashLight();
		}
	}
	
	/**
	 * 切换闪光灯
	 */
	private void toggleFlashLight() {
		torchEnabled = !torchEnabled;
		qrCodeReaderView.setTorchEnabled(torchEnabled);
	}

	@Override
	public void onQRCodeRead(final String text, PointF[] points) {
		if(isGetQrCodeInfo)
			return;
		isGetQrCodeInfo=true;
		// The detected corner points are drawn, and the result is sent after a 200 ms pause on a
		// separate thread, so the points stay on screen briefly before the activity closes.
		pointsOverlayView.setPoints(points);
		new Thread(){
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				onScanQRCodeSuccess(text);
			};
		}.start();

	}

	/**
	 * 返回扫描结果并关闭页面
	 */
	public void onScanQRCodeSuccess(String result) {
		// Both the live and the album paths end here: the text goes under QRCODE_RESULT with the
		// callback id, and the activity finishes with RESULT_OK.
		Log.i(TAG, "result:" + result);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString(QRCODE_RESULT, result);
		bundle.putString("callbackid", g_callbackid);
		intent.putExtras(bundle);
		this.setResult(RESULT_OK, intent);
		this.finish();
	}

}
