/*
 * Settings screen. onCreate reads AppConfig and MainApplication to set the checked marks for push,
 * camera and picture quality, the language label, the IM row and the debug rows. onResume
 * refreshes the debug-mode label and both cache-size labels each time the page returns. All
 * clickable rows share the single onClick dispatcher registered through setClickListeners.
 * Clearing the attachment cache asks for confirmation, deletes on a worker thread and posts back
 * to handler, which resets the label and closes the progress dialog. Clearing the data cache
 * happens directly on the UI thread.
 */
package com.prinodex.app.frame.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.language.LanguageActivity;
import com.prinodex.app.frame.language.TextTool;
import com.prinodex.app.frame.message.push.PushContext;
import com.prinodex.app.frame.util.CleanMessageUtil;
import com.prinodex.app.frame.util.FileUtil;
import com.prinodex.app.frame.util.ToastUtil;
import com.prinodex.app.frame.util.image.ImageUtil;
import com.swipe.app.SwipeBackActivity;

import java.io.File;

/**
 * 更多设置（含清除缓存）
 */
public class MoreSettingActivity extends SwipeBackActivity implements View.OnClickListener {
/**对话框，放在这里面是这个类里面都可以用的*/
	private AlertDialog clearCacheDialog;
	/** 消息盒子开关 */
	private ImageView iv_pushopen, iv_pushclose;
	/** 相机选择 */
	private ImageView iv_app_camera, iv_sys_camera;
	/** 配置类 */
	private AppConfig appConfig;
	/** 另一个滚轮的对话框，点击某些button ，他就会弹出 */
	private ProgressDialog pd;
	/** 原始画质 */
	private ImageView iv_original;
	/** 压缩画质 */
	private ImageView iv_compress;
	/** 进入页面隐藏debug模式，长按标题切调试模式 */
	private TextView debug_tv;
	private LinearLayout debug_ll;
	private TextView tv_cache_affix;
	private TextView tv_cache_data;
	/** 主程序类 */
	private MainApplication mainApp;

	/**
	 * Built without a Looper argument, so it binds to the thread that creates the activity. That
	 * lets the worker thread in clearCache hand the label update back to the UI thread. arg1
	 * carries the view id of the label to reset.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.arg1) // 清除完成后重置对应的缓存大小显示
			{
				case R.id.tv_cache_affix:
					tv_cache_affix.setText("0KB");
					break;
				case R.id.tv_cache_data:
					tv_cache_data.setText("0KB");
					break;
				default:
					break;
			}
			// Runs for every message, including unknown ids. The only sender, in clearCache,
			// assigns pd before starting its thread.
			pd.dismiss();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moresetting);
		appConfig = AppConfig.getInstance();
		init();
		super.after();
	}

	private void init() {
		mainApp = (MainApplication) getApplication();
		findViewById(R.id.ll_lang).setVisibility(View.GONE);// 屏蔽默认语言项，并根据AppConfig.DEFAULT_OPEN_IM_MODE的值来控制IM项开启
		findViewById(R.id.tv_lang).setVisibility(View.GONE);
		if (AppConfig.DEFAULT_OPEN_IM_MODE) {
			findViewById(R.id.ll_im).setVisibility(View.VISIBLE);
		}
		iv_pushopen = findViewById(R.id.iv_pushopen);
		iv_pushclose = findViewById(R.id.iv_pushclose);
		if (appConfig.isOpenPush()) {
			iv_pushopen.setVisibility(View.VISIBLE);
			iv_pushclose.setVisibility(View.INVISIBLE);
		} else {
			iv_pushopen.setVisibility(View.INVISIBLE);
			iv_pushclose.setVisibility(View.VISIBLE);
		}
		iv_app_camera = findViewById(R.id.iv_app_camera);
		iv_sys_camera = findViewById(R.id.iv_sys_camera);
		// "camerax" is the default when PROP_CAMERA is unset; any other stored value, such as
		// "system", checks the system-camera row instead.
		String camera = appConfig.getValue("PROP_CAMERA", "camerax");
		if ("camerax".equals(camera)) {
			iv_app_camera.setVisibility(View.VISIBLE);
			iv_sys_camera.setVisibility(View.INVISIBLE);
		} else {
			iv_app_camera.setVisibility(View.INVISIBLE);
			iv_sys_camera.setVisibility(View.VISIBLE);
		}
		TextView title = findViewById(R.id.title);
		title.setText(text(R.string.more));
		// The long press reveals the debug rows that init hides below when debug mode is 0.
		title.setOnLongClickListener(v -> {
            debug_tv.setVisibility(View.VISIBLE);
            debug_ll.setVisibility(View.VISIBLE);
            return false;
        });
        // 同步Language标识项内容
		String language = textTool.getLanguage();
		// Any language other than ZH or EN, including null, shows the automatic-language text.
		String languageName = TextTool.ZH.equals(language) ? "中文" : (TextTool.EN.equals(language) ? "English" : text(R.string.lang_auto));
		TextView tvLanguage = findViewById(R.id.tv_language);
		tvLanguage.setText(languageName);

		findViewById(R.id.right).setVisibility(View.INVISIBLE);
		// Runs after the DEFAULT_OPEN_IM_MODE check, so when isOpenImMode() is false the IM row
		// ends up hidden even if that default made it visible.
		if (!AppConfig.getInstance().isOpenImMode()) {
			findViewById(R.id.ll_im).setVisibility(View.GONE);
		}
		iv_original = findViewById(R.id.iv_original);
		iv_compress = findViewById(R.id.iv_compress);
		tv_cache_affix = findViewById(R.id.tv_cache_affix);
		tv_cache_data = findViewById(R.id.tv_cache_data);
		debug_tv = findViewById(R.id.debug_tv);
		debug_ll = findViewById(R.id.debug_ll);
        // Mode 0 is the mode that onResume labels as product.
        if(mainApp.getDebugMode() == 0) {
            debug_tv.setVisibility(View.GONE);
            debug_ll.setVisibility(View.GONE);
        }
		TextView tv_imid = findViewById(R.id.tv_imid);
		tv_imid.setText(appConfig.getConfig("imid"));
		String quality = mainApp.getPictureQuality();
		setQualityChecked(quality);
		// Each id must exist in this layout, because setClickListeners uses the findViewById
		// result directly.
		setClickListeners(R.id.left, R.id.ll_data, R.id.ll_affix, R.id.ll_databasesupload, R.id.ll_compress,
				R.id.ll_original, R.id.ll_opendebugoption, R.id.ll_affix, R.id.ll_im, R.id.ll_language,
				R.id.ll_pushopen, R.id.ll_pushclose, R.id.ll_app_camera, R.id.ll_sys_camera);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Stays null for any debug mode outside 0 to 3.
		String operateType = null;
		int debugMode = mainApp.getDebugMode();
		switch (debugMode) {
			case 0:
				operateType = getString(R.string.product);
				break;
			case 1:
				operateType = getString(R.string.updateassets);
				break;
			case 2:
				operateType = getString(R.string.updatewar);
				break;
			case 3:
				operateType = "WebView Debug";
				break;
		}
		TextView tv_debugtype = findViewById(R.id.tv_debugtype);
		tv_debugtype.setText(operateType);
		// Recomputed on every resume by walking the download directory, so the size stays current
		// after returning from other pages.
		updateTextViewData(FileUtil.getDownloadFileDir(), tv_cache_affix);
		try {
			// If the size lookup throws, the label falls back to "0KB", which also makes
			// dataManage skip clearing.
			tv_cache_data.setText(CleanMessageUtil.getTotalCacheSize(this));
		} catch (Exception e) {
			tv_cache_data.setText("0KB");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) // 监听点击的对象，顾名思义
		{
			case R.id.left:
				finish();
				break;
			case R.id.ll_affix:
				affixManage();
				break;
			case R.id.ll_data:
				dataManage();
				break;
			case R.id.ll_app_camera:
			// Both camera rows go to one method, which tells them apart by id.
			case R.id.ll_sys_camera:
				chooseCamera(v.getId());
				break;
			case R.id.ll_pushopen:
				openPush();
				break;
			case R.id.ll_pushclose:
				closePush();
				break;
			case R.id.ll_compress:
			case R.id.ll_original:
				setPicQuality(v.getId());
				break;
			case R.id.ll_language:
				skipToLanguage();
				break;
			case R.id.ll_opendebugoption:
				startActivity(new Intent(this, OpenDebugActivity.class));
				break;
			case R.id.ll_databasesupload :
				databasesUpload();
				break;
		}
	}

	/**
	 * 相机模式选择处理
	 */
	private void chooseCamera(int id) {
		// Any id other than the app-camera row maps to "system".
		String camera = id == R.id.ll_app_camera ? "camerax" : "system";
		appConfig.saveValue("PROP_CAMERA", camera);
		if ("camerax".equals(camera)) {
			iv_app_camera.setVisibility(View.VISIBLE);
			iv_sys_camera.setVisibility(View.INVISIBLE);
		} else {
			iv_app_camera.setVisibility(View.INVISIBLE);
			iv_sys_camera.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 打开push，并登录默认推送账号
	 */
	private void openPush() {
		iv_pushopen.setVisibility(View.VISIBLE);
		iv_pushclose.setVisibility(View.INVISIBLE);
		// Saves the flag that init reads through isOpenPush, so the checked mark survives
		// reopening the page.
		appConfig.setPushMode(true);
		PushContext.loginDefaultAccount();
	}

	private void closePush() {
		iv_pushopen.setVisibility(View.INVISIBLE);
		iv_pushclose.setVisibility(View.VISIBLE);
		appConfig.setPushMode(false);
		PushContext.logout();
	}

	private void skipToLanguage() { // 语言选择
		startActivity(new Intent(this, LanguageActivity.class));
	}

	private void setPicQuality(int id) {
		// "1" means compressed and "0" means original. setQualityChecked treats any value other
		// than "1" as original.
		String temp = id == R.id.ll_compress ? "1" : "0";
		setQualityChecked(temp);
		mainApp.setPictureQuality(temp);
	}

	private void setQualityChecked(String quality) {
		if ("1".equals(quality)) {
			iv_compress.setVisibility(View.VISIBLE);
			iv_original.setVisibility(View.GONE);
		} else {
			iv_compress.setVisibility(View.GONE);
			iv_original.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 该功能未开放，仅提示
	 */
	private void databasesUpload() {
		showToast();
	}

	/**
	 * 附件管理
	 */
	private void affixManage() {
		// Skips the dialog when the label already reads "0KB", the same text handler writes after
		// a clear.
		if ("0KB".equals(tv_cache_affix.getText())) {
			return;
		}
		String affix = FileUtil.getDownloadFileDir();
		// The label's id goes along so handler knows which label to reset once deletion ends.
		clearCache("确定要清除附件缓存吗？", R.id.tv_cache_affix, affix);

	}

	/**
	 * 数据管理
	 */
	private void dataManage() {
		if ("0KB".equals(tv_cache_data.getText())) {
			return;
		}
		// Runs synchronously, without confirmation or a progress dialog, and resets the label
		// directly rather than through handler.
		CleanMessageUtil.clearAllCache(this);
		tv_cache_data.setText("0KB");
	}

	/**
	 * 刷新文件目录大小 {@link #getFolderSize(File)}
	 */
	private void updateTextViewData(String path, TextView textView) {
		File file = new File(path); // 这个意思说：这个路径，这个路径下有东西么
		long size = getFolderSize(file);// 判断这个文件的大小是多少
		// ImageUtil.parseFileSize turns the byte total into the display text.
		textView.setText(ImageUtil.parseFileSize(size));
	}

	/**
	 * Sums file lengths recursively. A folder holding a 2,048-byte file and a subfolder with a
	 * 1,024-byte file gives 3,072. A path that does not exist gives 0.
	 */
	private long getFolderSize(File file) {
		if (!file.exists()) return 0;
		long size = 0; // 初始化size
		File[] listFiles = file.listFiles();
		for (File file_tmp : listFiles) // 遍历这个完整路径
		{
            size += file_tmp.isDirectory() ? getFolderSize(file_tmp) : file_tmp.length();// 子目录递归累加，文件直接累加长度
        }
		return size; // 返回这个数值
	}

	/**
	 * Deletes each regular file under the path, recursing into subdirectories depth first; a
	 * missing path is ignored.
	 */
	private void deleteFile(File file) {
		if (!file.exists()) return;
		if (file.isFile()) {
			file.delete();
		} else {
			File[] listFiles = file.listFiles();
			for (File file_content : listFiles) {
				deleteFile(file_content);
			}
		}

	}

	/**
	 * 清除缓存 {@link MoreSettingActivity#deleteFile(File)}
	 */
	private void clearCache(String title, final int viewId, final String... fileDirs) {
		// fileDirs is varargs; every entry is deleted in order on one background thread before a
		// single message is sent.
		clearCacheDialog = new AlertDialog.Builder(MoreSettingActivity.this).setTitle(title)
				.setPositiveButton(text(R.string.sure), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						clearCacheDialog.dismiss();
						// pd is created before the thread starts, so handler can always dismiss
						// it.
						pd = ProgressDialog.show(MoreSettingActivity.this, null, text(R.string.loading_point));
						new Thread(new Runnable() {

							@Override
							public void run() {
								for (String fileDir : fileDirs) {
									File file = new File(fileDir);
									deleteFile(file);
								}
								// Sent only after all directories have been processed, so the
								// label resets once the deletion finishes.
								Message msg = new Message();
								msg.arg1 = viewId;
								handler.sendMessage(msg);
							}
						}).start();

					}
				}).setNegativeButton(text(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						clearCacheDialog.dismiss();
					}
				}).create();
		// With cancel disabled, the back key and outside taps cannot close the dialog; only its
		// two buttons do.
		clearCacheDialog.setCancelable(false);
		clearCacheDialog.show();
	}

	private void setClickListeners(int... ids) { // 设置点击监听器--让以上的点击可以被捕捉到,注意是以上，具体是哪些ID还是得froeach一下
		// An empty or null id list registers nothing.
		if (ids == null || ids.length < 1) {
			return;
		}
		for (int id : ids) { // foreach变量
			findViewById(id).setOnClickListener(this);
		}
	}

	/**
	 * 提示该功能还未开放
	 */
	private void showToast() {
		// The message text comes from the string resources through text(), so it follows the
		// current language.
		String message = text(R.string.function_not_open);
		ToastUtil.toast(message, Toast.LENGTH_SHORT);
	}

}
