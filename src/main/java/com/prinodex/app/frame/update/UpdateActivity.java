/*
 * Shows an update screen and downloads either a new APK or a packaged web bundle, chosen by the
 * isW3 extra. start uses the static isShow flag so only one screen opens at a time, and onDestroy
 * clears it. Once storage permissions are granted, the file is fetched with progress shown. An APK
 * is then handed to the installer, while a web bundle is unzipped into the web root, its version
 * recorded, caches cleared and the app restarted. Each failure bumps a persisted counter: the
 * first two close the screen after a delay, and later ones offer a move to CompanyActivity.
 */
package com.prinodex.app.frame.update;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.permissionx.guolindev.PermissionX;
import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.BaseActivity;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.begin.CompanyActivity;
import com.prinodex.app.frame.update.action.MyAssetManager;
import com.prinodex.app.frame.update.model.ApkVersion;
import com.prinodex.app.frame.update.model.UpdateInfo;
import com.prinodex.app.frame.util.ApkUtil;
import com.prinodex.app.frame.util.CleanMessageUtil;
import com.prinodex.app.frame.util.FileUtil;
import com.prinodex.app.frame.util.GsonUtils;
import com.prinodex.app.frame.util.SkipUtil;
import com.prinodex.app.frame.util.ToastUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;

public class UpdateActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "UpdateActivity";
    /**
     * Static, so it spans activity instances. start sets it, and onDestroy and cancel clear it.
     */
    private static volatile boolean isShow = false;

    private static final String ERROR_COUNT = "update_error_count";
    /**
     * Set by showError and read through isUpdateError. start and the confirm button of the error
     * dialog reset it.
     */
    private static volatile boolean isError = false;

    private ApkVersion ver;
    private TextView msg;
    private Button update_btn, install;
    private TextView cancel,tb_pb;
    /**
     * Set once the APK has gone to the installer, so onResume can show the install button again if
     * the user comes back without installing.
     */
    private boolean isWaitInstall;
    private ProgressBar loading, pb;

    private boolean isW3;

    /**
     * The synchronized method plus the isShow check makes check-and-set a single step, so two
     * quick calls open only one screen. The version object travels as a JSON string extra and is
     * parsed back in onCreate.
     */
    public static synchronized void start(ApkVersion ver, boolean isW3) {
        if (isShow) {
            return;
        }
        isError = false;
        isShow = true;
        // The target context is the top activity held by the application, so callers need not pass
        // an Activity.
        Activity context = MainApplication.getMainApp().getTopStackActivity();
        Intent intent = new Intent(context, UpdateActivity.class);
        intent.putExtra("isW3", isW3);
        intent.putExtra("ver", GsonUtils.objToJson(ver));
        context.startActivity(intent);
        context.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static boolean isUpdateError() {
        return isError;
    }

    public static void clearError() {
        isError = false;
    }

    @Override
    protected void onDestroy() {
        isShow = false;
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        update_btn = findViewById(R.id.update_btn);
        loading = findViewById(R.id.loading);
        pb = findViewById(R.id.pb);
        pb.setMax(100);
        tb_pb = findViewById(R.id.tb_pb);
        update_btn.setOnClickListener(this);
        msg = findViewById(R.id.msg);
        cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(this);
        install = findViewById(R.id.install);
        install.setOnClickListener(this);

        isW3 = getIntent().getBooleanExtra("isW3", false);

        // The optional "title" extra replaces the default message text when it is non-empty.
        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            msg.setText(title);
        }

        String verJson = getIntent().getStringExtra("ver");
        ver = GsonUtils.jsonToEntity(verJson, ApkVersion.class);
        Log.i(TAG, "verinfo :" + verJson);

        String updateMsgText = ver.getMessage();
        TextView updateMsg = findViewById(R.id.showmsg);
        if (TextUtils.isEmpty(updateMsgText)) {
            updateMsg.setVisibility(View.GONE);
        } else {
            updateMsg.setText(updateMsgText);
        }
        // The cancel link is hidden and onKeyDown swallows the back key, so the user has no cancel
        // or back exit from this screen.
        cancel.setVisibility(View.GONE);
        // Web-bundle updates begin at once, while APK updates wait for a tap on update_btn.
        if (isW3) {
            startUpdate();
        }
        super.after();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isWaitInstall) {
            install.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.install:
                install();
                break;
            case R.id.update_btn:
                startUpdate();
                break;
            case R.id.cancel:
                cancel();
                break;
        }
    }

    private void cancel() {
        isShow = false;
    }

    /**
     * 申请文件读写权限，授权后开始下载更新
     */
    private void startUpdate() {
        // If any permission is denied, nothing further happens and update_btn stays visible, so
        // the user can tap it again.
        PermissionX.init(this)
                .permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                .explainReasonBeforeRequest()
                .onExplainRequestReason((scope, deniedList) ->
                        scope.showRequestReasonDialog(deniedList, "更新APP需要文件读写权限", "允许", "不允许"))
                .onForwardToSettings((scope, deniedList) -> scope.showForwardToSettingsDialog(deniedList, "您需要到系统设置内开启文件读写权限", "确定", "取消"))
                .request((allGranted, grantedList, deniedList) -> {
                    if (allGranted) {
                        update_btn.setVisibility(View.GONE);
                        msg.setText(R.string.loading_point);
                        if (isW3) {
                            doUpdateW3LocalPackage(ver);
                        } else {
                            doUpdateApk(ver);
                        }
                    }
                });
    }

    private String getUrl(ApkVersion ver) {
        String url = ver.getUrl();
        // A null or empty url becomes "", and the download is then started with that empty url.
        if (TextUtils.isEmpty(url)) {
            url = "";
        } else {
            if (!url.startsWith("http") && !url.startsWith("ftp")) { //说明是相对路径
                url = AppConfig.getHostContextPath() + AppConfig.getWebContentPath() + ver.getUrl();
            }
        }
        return url;
    }

    public void doUpdateApk(ApkVersion ver) {
        String url = getUrl(ver);
        String apkPath = FileUtil.getDownloadFileDir() + "/" + "PrinodexAppFrame.apk";
        UpdateInfo updateinfo = new UpdateInfo(url, apkPath, null);
        startDownloadUpdateFile(updateinfo);
    }

    public void doUpdateW3LocalPackage(ApkVersion ver) {
        String url = getUrl(ver);
        String apkPath = mainApp.getExternalCacheDir().getAbsolutePath() + "/" + "PrinodexAppFrame.war";
        // Only the web-bundle path carries a version, and onResponse records it after a successful
        // unzip.
        UpdateInfo updateinfo = new UpdateInfo(url, apkPath, ver.getVersion());
        startDownloadUpdateFile(updateinfo);
    }

    private void startDownloadUpdateFile(final UpdateInfo updateinfo) {
        final String url = updateinfo.getDownloadurl();
        // The name is "War" or "Apk" followed by the current millisecond count, so each attempt
        // gets a new file in the download directory. The same name also tags the request.
        String fileName = isW3 ? "War" + System.currentTimeMillis() + ".war" : "Apk" + System.currentTimeMillis() + ".apk";
        Log.e(TAG, String.format("url %s ;  fileName %s", url, fileName));
        OkHttpUtils//
                .get()//
                .url(url)//
                .tag(fileName)//
                .build()//
                .execute(new FileCallBack(FileUtil.getDownloadFileDir(), fileName)//
                {

                    @Override
                    public void inProgress(final float progress, final long total, final int id) {
                        // Negative progress is skipped. Otherwise progress is treated as a
                        // fraction and scaled to the bar's 0..100 range: for example, 0.374 rounds
                        // to 37 and shows "37%".
                        if (progress < 0) {
                            return;
                        }
                        runOnUiThread(() -> {
                            if (pb.getVisibility() != View.VISIBLE) {
                                pb.setVisibility(View.VISIBLE);
                            }
                            int now = Math.round(progress * 100);
                            String text = now + "%";
                            // The animated setProgress overload exists only from API 24.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                pb.setProgress(now, true);
                            } else {
                                pb.setProgress(now);
                            }
                            tb_pb.setText(text);
                        });
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        Log.e("AssetUpdateService", e.getMessage() + "; url:" + url);
                        runOnUiThread(() -> ToastUtil.toastLong(R.string.download_error));
                        // showError posts its dialog to the UI thread itself.
                        showError(url);
                    }

                    @Override
                    public void onResponse(File file, int id) {
                        // Any completed download resets the failure counter, even if the unzip
                        // below later fails.
                        appConfig.saveValue(ERROR_COUNT, "0");
                        String filepath = file.getPath();
                        if (!isW3) {
                            ApkUtil.setPath(filepath);
                            ApkUtil.installApk(mainApp);
                            isWaitInstall = true;
                            install.setVisibility(View.VISIBLE);
                        } else {
                            String url = updateinfo.getDownloadurl();
                            String version = updateinfo.getWarVersion();
                            Log.e(TAG, String.format("updateinfo : %s", GsonUtils.objToJson(version)));
                            try {
                                // With a null version nothing is unzipped, but the cache clear and
                                // restart below still run.
                                if (version != null) {
                                    String unpath = MyAssetManager.getInstance().getWebRootAbsolutePath();
                                    // When the recorded local version is anything other than "0",
                                    // a short loading notice is shown before unzipping.
                                    if (!"0".equals(mainApp.getW3LocalVersion())) {
                                        Log.e("W3LocalVersion", mainApp.getW3LocalVersion());
                                        runOnUiThread(() -> ToastUtil.toastShort(R.string.loading_point));
                                    }
                                    boolean unzipFileFlag = FileUtil.unzipFile(file, unpath);
                                    if (unzipFileFlag) {
                                        // The version is recorded only after a successful unzip. A
                                        // failed unzip is turned into an IOException so it takes
                                        // the same error path as any other failure.
                                        mainApp.setW3LocalVersion(version);
                                    } else {
                                        throw new IOException("cannot unpack " + file);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                runOnUiThread(() -> ToastUtil.toastLong(R.string.download_error));
                                showError(url);
                                // Returning skips the cache clear and restart and leaves the
                                // outcome to showError.
                                return;
                            }
                            // Reached only after a successful unzip or when no version was given.
                            // The restart rebuilds the activity stack after the cache is cleared.
                            CleanMessageUtil.clearAllCache(mainApp);
                            ApkUtil.clearUpdateListener();
                            SkipUtil.restart(UpdateActivity.this); // 清除缓存数据后，重新刷新activity堆栈
                        }
                    }

                    @Override
                    public void onBefore(Request request, int id) {
                        runOnUiThread(() -> msg.setText(R.string.start_download));
                    }

                });
    }

    private void install() {
        ApkUtil.installApk(mainApp);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed, so it never dismisses the update screen.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showError(String url) {
        isError = true;
        // The counter is stored as a string. A stored "1" gives ecount 2, which is saved, and the
        // screen closes after the delay. A stored "2" gives 3, which shows the dialog and is not
        // saved, so every later failure shows the dialog again until a completed download resets
        // the counter to "0".
        String c = appConfig.getValue(ERROR_COUNT, "0");
        int ecount = Integer.parseInt(c);
        ecount++;
        if (ecount > 2) {
            runOnUiThread(() -> {// 只有在主线程才能弹出窗口
                AlertDialog.Builder builder = new AlertDialog.Builder(UpdateActivity.this);
                builder.setCancelable(false);
                builder.setMessage(R.string.error_to_scan);
                builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                });
                builder.setPositiveButton(R.string.sure, (dialog, which) -> {
                    dialog.dismiss();
                    // Confirming clears the error flag before opening CompanyActivity.
                    clearError();
                    startActivity(new Intent(UpdateActivity.this, CompanyActivity.class));
                    finish();
                });
                builder.show();
            });
        } else {
            appConfig.saveValue(ERROR_COUNT, "" + ecount);
            // The screen closes 2.5 seconds later from a background thread, giving the
            // download-error toast time to show first.
            Thread t = new Thread(() -> {
                try {
                    Thread.sleep(2500);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                finish();
            });
            t.start();
        }
    }
}
