/*
 * Lists the pending media files of the type named by the intent extra "type", lets a tap preview
 * all of them in a picture viewer, and uploads all of them as multipart POSTs when the upload
 * button is pressed. initListView wraps each file in an UploadTask row. uploadAll hands that same
 * list to UploadAllTask, which queues one request per file with cookies and auth headers. The
 * request callbacks change those shared task objects and the completeCount and errorCount fields,
 * then refresh rows through publishProgress. Uploaded files are removed from both media stores,
 * and the screen closes only when every file succeeds.
 */
package com.prinodex.app.frame.upload;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.adapter.CommonAdapter;
import com.prinodex.app.frame.auth.AuthService;
import com.prinodex.app.frame.paint.GlideEngine;
import com.prinodex.app.frame.upload.manager.UploadMediaManager;
import com.prinodex.app.frame.upload.manager.UploadMediaPropertyManager;
import com.prinodex.app.frame.upload.model.UploadMediaFile;
import com.prinodex.app.frame.upload.model.UploadTask;
import com.prinodex.app.frame.util.CookieUtil;
import com.prinodex.app.frame.util.DialogUtil;
import com.prinodex.app.frame.util.FileUtil;
import com.prinodex.app.frame.util.GsonUtils;
import com.prinodex.app.frame.util.NetWorkUtil;
import com.prinodex.app.frame.util.ToastUtil;
import com.swipe.app.SwipeBackActivity;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class UploadFileActivity extends SwipeBackActivity
    implements View.OnClickListener, AdapterView.OnItemClickListener
{
	private LinearLayout ll_filelist;
	private ListView listView;
	private Button right;
	private TextView title;
	private ImageButton left;
	/**
	 * Stays null when no files of the type exist, and listView and adapter then stay null as well.
	 * An upload then passes a null list, so doInBackground returns "empty".
	 */
	private List<UploadTask> taskList;
	private UploadMediaPropertyManager propertyManager;
	public static final String TAG = "UploadFileActivity";
	private MainApplication mainApp;
	private UploadMediaManager manager;
	private Dialog dialog;
	private CommonAdapter<UploadTask> adapter;
	public static final int HIDE_ANIMATION_TIME = 800; // 动画持续时间
	/**
	 * Changed only by the request callbacks and read by the background wait loops. Together with
	 * errorCount it must reach taskList.size() for doInBackground to stop waiting.
	 */
	private int completeCount; // 完成上传的文件的个数
	private int errorCount; // 上传失败的文件的个数
	/**
	 * Null until the first upload; onBackPressed uses it to tell a plain exit from cancelling an
	 * upload.
	 */
	private UploadAllTask asyncTask;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppConfig.getInstance().reloadInfo();// 重新读取properties属性
		setContentView(R.layout.activity_file_manager);
		// initView must run first because setLLFileListVisibility uses ll_filelist and right, and
		// initListView must run before that check because it fills taskList.
		initView();
		initListView();
		setLLFileListVisibility();
		super.after();
	}

	/** 初始化view */
	private void initView()
	{
		mainApp = (MainApplication) getApplication();
		title = findViewById(R.id.title);
		left = findViewById(R.id.left);
		// The generic right view is hidden and btn_right is used instead; onClick still handles
		// both ids.
		findViewById(R.id.right).setVisibility(View.GONE);
		right = findViewById(R.id.btn_right);
		right.setVisibility(View.VISIBLE);
		right.setText(text(R.string.upload));
		title.setText(text(R.string.to_upload_file));
		left.setOnClickListener(this);
		right.setOnClickListener(this);
		ll_filelist = findViewById(R.id.ll_filelist);
	}

	/**
	 * description: 设置上传提示和确定上传按钮是否显示
	 */
	private void setLLFileListVisibility() {
		// With 3 tasks and completeCount 3, or with taskList null, the hint and upload button
		// become INVISIBLE, so nothing is left to upload from this screen.
		int visible = View.INVISIBLE;
		if (taskList != null && completeCount < taskList.size()) {
			visible = View.VISIBLE;
		}
		ll_filelist.setVisibility(visible);
		right.setVisibility(visible);
	}

	/** 初始化列表 */
	private void initListView()
	{
		propertyManager = new UploadMediaPropertyManager((MainApplication) getApplication());
		manager = UploadMediaManager.getInstance((MainApplication) getApplication());
		// 获取指定类型的文件
		String type = getIntent().getStringExtra("type");
		// type is null when the extra is absent and is passed on unchanged.
		List<UploadMediaFile> files = manager.getAllMediaFiles(type);
		Log.e(TAG, GsonUtils.objToJson(files));
		if (files == null || files.isEmpty()) { // 判断有没有上传附件
			return;
		}
		taskList = new ArrayList<UploadTask>();
		for (int i = 0; i < files.size(); i++) {
			// The index is kept as the task's position so onProgressUpdate can refresh the
			// matching row.
			UploadTask uploadTask = new UploadTask(false, i, files.get(i));
			taskList.add(uploadTask);
		}
		if (taskList == null || taskList.isEmpty()) {
			return;
		}
		listView = findViewById(R.id.file_list);
		adapter = new UploadAdapter(getApplicationContext(), taskList, R.layout.item_upload);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	/** 更新ListView中的任务项 */
	private void updateItem(int position) {
		adapter.notifyDataSetChanged(listView, position);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		ArrayList<LocalMedia> images = new ArrayList<>();
		// Builds a preview entry for every file, not just the tapped one, so the viewer opens at
		// position and can page through the rest. A relative name such as "a.jpg" becomes the
		// upload directory plus separator plus "a.jpg".
		for (int i = 0; i < taskList.size(); i++) {
			String filePathname = taskList.get(i).getMediaFile().getFilePathname();
			if (!filePathname.startsWith(FileUtil.getUploadFileDir())) {
				filePathname = FileUtil.getUploadFileDir() + File.separator + filePathname;
			}
			Log.e("showFile", filePathname);
			LocalMedia img = new LocalMedia();
			img.setPath(filePathname);
			images.add(img);
		}
		// 自定义样式
		PictureSelector.create(UploadFileActivity.this)
		        .themeStyle(R.style.picture_default_style)
				.isNotPreviewDownload(true)
		        .imageEngine(GlideEngine.createGlideEngine())
		        .openExternalPreview(position, images);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.right:
			case R.id.btn_right:
				uploadAll();
				break;

			case R.id.left:
				finish();
				break;

			default:
				break;
		}
	}

	/**
	 * description: 如果有上传任务, 返回时终止上传任务
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Only a RUNNING task is cancelled. cancel(true) makes isCancelled true, which ends both
		// wait loops in doInBackground, and onCancelled then hides the dialog.
		if (asyncTask == null) {
			finish();
		} else {
			if (asyncTask.getStatus() == AsyncTask.Status.RUNNING) {
				asyncTask.cancel(true);
				asyncTask = null;
			}
			hideDialog();
		}
	}

	/**
	 * description: 显示等待框
	 */
	private void showDialog() {
		// The dialog is reused while it exists; hideDialog nulls it, so the next showDialog builds
		// a new one.
		if (dialog == null) {
			dialog = DialogUtil.getLoadingDialog(this, text(R.string.uploading)+"...");
		}
		dialog.show();
		// The width is set after show().
		DialogUtil.setDialogWidth(dialog, 250);
	}
	
	/**
	 * description: 隐藏等待框
	 */
	private void hideDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			DialogUtil.setLoadingDialog(null);
		}
	}

	/** 点击上传按钮上传全部 / 重新上传 */
	private void uploadAll()
	{
		if (NetWorkUtil.isNetworkConnected(getApplicationContext())) {
			// The button is relabelled and made unclickable before the task starts, so a second
			// press cannot launch a parallel run.
			right.setText(R.string.uploading);
			right.setClickable(false);
			asyncTask = new UploadAllTask(); // 上传
			// The task gets the same list the adapter shows, so changes made by the callbacks
			// appear in the rows.
			asyncTask.execute(taskList);
			showDialog();
		} else {
			ToastUtil.toastLong(R.string.check_network);
		}
	}

	/**
	 * Input is the task list, each progress value is the single UploadTask whose row needs
	 * refreshing, and the result is "empty", "success" or "failed".
	 */
	class UploadAllTask extends AsyncTask<List<UploadTask>, UploadTask, String>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(List<UploadTask>... params)
		{
			List<UploadTask> tasks = params[0];
			if (tasks == null) {
				return "empty";
			}
			// 遍历操作ListView中的每一个item的操作
			for (int i = 0; i < tasks.size(); i++) {
				final UploadTask task = tasks.get(i);
				UploadMediaFile mediaFile = task.getMediaFile();
				File storedFile = mediaFile.getFile();
				String name = storedFile.getName();
				// The uploaded file is rebuilt from the upload directory plus the bare name, not
				// from storedFile's own path. storedFile's existence is only logged.
				String path = FileUtil.getUploadFileDir() + File.separator + name;
				if (storedFile.exists()) {
					Log.e(TAG, storedFile.getAbsolutePath());
				} else {
					Log.e(TAG, "附件未找到");
				}
				String url = AppConfig.getMediaUploadURI();
				// The host of the upload URL becomes the host-only domain of every cookie built
				// below.
				HttpUrl httpUrl = HttpUrl.parse(url);
				List<Cookie> cookies = new ArrayList<Cookie>();
				String cookie = appConfig.getConfig("cookies");
				if (!TextUtils.isEmpty(cookie)) {
					Log.e(TAG, "cookie: present");
					// For "a=1; b=2" the pairs are "a=1" and " b=2", giving cookies a=1 and b=2
					// after trimming the key. A pair whose value contains '=' splits into more
					// than two parts and is skipped.
					String[] pairs = cookie.split(";");
					for (String pair : pairs) {
						String keyValue[] = pair.split("=");
						if (keyValue.length == 2) {
							// 保存cookie值
							String key = keyValue[0].trim();
							String value = keyValue[1];
							Cookie cookieItem = new Cookie.Builder()
									.name(key).value(value)
									.hostOnlyDomain(httpUrl.host())
									.path("/bpm").build();
							cookies.add(cookieItem);
						}
					}
					// The cookies are rebuilt and added for the upload URL on each loop pass,
					// before that file's request is sent.
					CookieUtil.getCookieStore().add(httpUrl, cookies);
				}
				String token = AuthService.getInstance().getNewestToken();
				String appId = AppConfig.getInstance().getAppId();
				String loginID = MainApplication.getMainApp().getLoginID();
				// Stays null if encoding throws, so the LoginId header is then left out.
				String encodeId = null;
				try {
					encodeId = URLEncoder.encode(loginID, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				PostFormBuilder post = OkHttpUtils.post(); // 网络请求工具组件实例
				if (!TextUtils.isEmpty(token)) {
					post.addHeader("AppToken", token);
				}
				if (!TextUtils.isEmpty(appId)) {
					post.addHeader("AppId", appId);
				}
				if (!TextUtils.isEmpty(encodeId)) {
					post.addHeader("LoginId", encodeId);
				}
				// The file part and the filename parameter both use the bare name. tag(this) tags
				// the request with this AsyncTask.
				post.addFile("file",name, new File(path))
						.addParams("type", mediaFile.getType())
						.addParams("mediaid", mediaFile.getMediaId())
						.addParams("filename", name)
				        .url(url)
				        .tag(this)
				        .build()
				        .connTimeOut(15000)
				        .writeTimeOut(30000)
				        .execute(new StringCallback()
				        {
					        @Override
					        public void onError(Call call, Exception e, int id)
					        {
					        	// The loading dialog is hidden on any single failure, even while
					        	// other uploads may still be running.
					        	hideDialog();
					        	if (!NetWorkUtil.isNetworkConnected(getApplicationContext())) {
					        		ToastUtil.toastLong(R.string.check_network);
					        	}
					        	// Counts a failing task only once, so errorCount is not raised
					        	// twice for the same file.
					        	if (task.isError()) {
					        		return;
					        	}
					        	task.setError(true);
					        	errorCount += 1;
					        	publishProgress(task);
					        }

					        @Override
					        public void inProgress(float progress, long total, int id)
					        {
					        	// A progress of 0.456 gives 45. A repeated 45 returns early, so
					        	// the row is refreshed at most once per whole percent.
					        	int percent = (int) (progress * 100);
					        	if (percent == task.getProgress()) {
					        		return;
					        	}
					        	task.setCurrentSize(percent * total);
					        	task.setTotalSize(total);
					        	task.setProgress(percent);
					        	task.setNetworkSpeed(1);
					        	publishProgress(task);
					        }

					        @Override
					        public void onResponse(String response, int id)
					        {
					        	// Guard so a finished task is counted only once. completeCount plus
					        	// errorCount must equal the list size for the final wait to end.
					        	if (task.isCompleted()) {
					        		return;
					        	}
					        	completeCount += 1;
					        	task.setCompleted(true);
					        	publishProgress(task);// 更新UI操作
								// Both stores are cleared by the stored file's name, so a
								// successfully uploaded file is not listed again.
								String fileName = task.getMediaFile().getFile().getName();
								propertyManager.removeMediaFile(fileName);
								manager.removeMediaFileMapItem(fileName);
					        }
				        });
				
				
				//暂停100毫秒给publishProgress机会执行   之前的文件 N-1 是否完成了上传
				if (i / 3 < tasks.size() / 3 && i % 3 == 0) {
					while (true) {
						SystemClock.sleep(100);
						// The loop breaks once the finished count is no longer a multiple of 3. At
						// i=0 both counters are 0, so it holds until the first response or error
						// arrives.
						if ((completeCount + errorCount) % 3 != 0 || isCancelled()) {
							break;
						}
					}
				}
			}
			// Blocks until every task has had a response, successful or failed, or until leaving the
			// screen cancels the task. The extra HIDE_ANIMATION_TIME (800 ms) sleep lets the last row
			// update show before onPostExecute finishes the activity.
			while (completeCount + errorCount != taskList.size() && !isCancelled()) {
				SystemClock.sleep(100);
			}

			SystemClock.sleep(HIDE_ANIMATION_TIME);
			// With 5 tasks, 4 completed and 1 failed, the result is "failed".
			return completeCount == taskList.size() ? "success" : "failed";
		}

		@Override
		protected void onProgressUpdate(UploadTask... task)
		{
			super.onProgressUpdate(task);
			// Each publishProgress call passes one task, so only that task's row is redrawn.
			updateItem(task[0].getPosition());
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// The dialog is hidden for every result, not just success.
			hideDialog();
			if (!NetWorkUtil.isNetworkConnected(getApplicationContext())) {
				ToastUtil.toastLong(R.string.check_network);
			}
			// Only a full success closes the screen. "empty" and "failed" just hide the dialog.
			if ("success".equals(result)) {
				// After a full success completeCount equals the list size, so this hides the hint
				// and upload button before the screen closes.
				setLLFileListVisibility();
				ToastUtil.toastMiddle(R.string.upload_complete);
				finish();
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Reached after onBackPressed cancels a running upload; onPostExecute does not run
			// then, so the dialog is hidden here.
			hideDialog();
		}
	}
}
