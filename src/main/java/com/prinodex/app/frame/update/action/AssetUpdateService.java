/*
 * Decides, from the manifest that ApkInfoLoader fetches, whether to offer an app update or a
 * resource-package update, and opens UpdateActivity for it. checkApkUpdate starts the fetch;
 * onLoadApkInfoResponse then runs on the network callback thread, compares server and local
 * versions, and picks one path. Before a resource update the service may ask the server to rebuild
 * its war and waits for that request to finish. The optional listener must be set before checking,
 * because its value is read when the fetch starts.
 */
package com.prinodex.app.frame.update.action;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.language.TextTool;
import com.prinodex.app.frame.update.UpdateActivity;
import com.prinodex.app.frame.update.api.ApkAndW3UpdateListener;
import com.prinodex.app.frame.update.api.ApkInfoLoaderCallback;
import com.prinodex.app.frame.update.model.ApkInfo;
import com.prinodex.app.frame.update.model.ApkVersion;
import com.prinodex.app.frame.update.model.LoadingViewGroup;
import com.prinodex.app.frame.update.model.OkHttpRequestThread;
import com.prinodex.app.frame.util.ApkUtil;
import com.prinodex.app.frame.util.ToastUtil;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class AssetUpdateService implements ApkInfoLoaderCallback {

    private static final String TAG = "AssetUpdateService";
    private Activity activity;
    private MainApplication mainApp;
    private LoadingViewGroup loadingViewGroup;
    /**
     * When false, askUpdateW3LocalPackage and askUpdateApk open nothing; doUpdateW3LocalPackage
     * ignores it.
     */
    private boolean isShowDialog;
    private TextTool textTool;

    /**
     * 更新
     */
    public AssetUpdateService(MainApplication app, Activity activity) {
        this(app, activity, true);
    }

    /**
     * 更新
     */
    public AssetUpdateService(MainApplication app, Activity activity, boolean showDialog) {
        this.mainApp = app;
        this.activity = activity;
        this.isShowDialog = showDialog;
        this.textTool = TextTool.getInstance();
    }

    //检测应用是否需要更新
    public void checkApkUpdate(boolean forceCheck) {
        // forceCheck bypasses whatever throttle ApkUtil.canUpdate applies.
        if (!forceCheck && !ApkUtil.canUpdate()) {
            return;
        }
        startCheckUpdate();

    }

    private ApkAndW3UpdateListener apkAndW3UpdateListener;

    /**
     * 开始检查
     */
    private void startCheckUpdate() {
        // The listener is read now, so a later setApkAndW3UpdateListener does not reach this
        // request.
        new ApkInfoLoader(this).loadFromRemote(AppConfig.getInstance().getPropCheckupdateUrl(), apkAndW3UpdateListener);
    }

    @Override
    public void onLoadApkInfoResponse(ApkInfo apkInfo) {
        // The manifest must carry both app and w3apk entries and a numeric app version; otherwise
        // the exception is caught here and nothing happens.
        try {
            // 服务器应用信息
            int serverVer = Integer.parseInt(apkInfo.getAppVersion().getVersion());
            // 服务器资源信息
            String serverRes = apkInfo.getW3Version().getVersion();
            // 本地应用信息
            int localVer = mainApp.getVersionCode();
            // 本地资源信息
            String localRes = mainApp.getW3LocalVersion();

            // A local resource version of "0" skips the app version check entirely and goes
            // straight to the resource check, without the community-build exclusion below.
            if ("0".equals(localRes)) {
                if (serverRes == null) {
                    // This runs on the network thread, so the toast is posted to the UI thread.
                    activity.runOnUiThread(() -> ToastUtil.toastLong(R.string.no_update_info));
                } else {
                    // Passing false means the resource update opens directly rather than through
                    // askUpdateW3LocalPackage.
                    checkToUpdateW3(apkInfo, serverRes, localRes, false);
                }
                return;
            }


            // 检查应用版本
            if (serverVer > localVer) {
                // An app update takes priority; the resource version is not checked in the same
                // pass.
                askUpdateApk(apkInfo.getAppVersion());
            } else if (serverRes != null) {
                // 检查资源版本
                if (!AppConfig.isCommunity()) {
                    checkToUpdateW3(apkInfo, serverRes, localRes);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkToUpdateW3(ApkInfo apkInfo, String serverRes, String localRes) {
        // The rebuild flag is read and cleared at once, so one flagged request triggers one
        // rebuild.
        boolean isBuildWar = mainApp.isBuildWar();
        mainApp.setBuildWar(false);
        if (isBuildWar) {
            // Blocks until the rebuild request finishes, before the update screen opens.
            createNewWarOnServer();
        }
        // A rebuild alone is enough to offer the update, even when the version comparison shows
        // nothing newer.
        if (ApkVersion.compare(serverRes, localRes) > 0 || isBuildWar) {
            askUpdateW3LocalPackage(apkInfo.getW3Version());
        }
    }

    private void checkToUpdateW3(ApkInfo apkInfo, String serverRes, String localRes, boolean forceUpdate) {
        boolean isBuildWar = mainApp.isBuildWar();
        mainApp.setBuildWar(false);
        if (isBuildWar) {
            createNewWarOnServer();
        }
        if (ApkVersion.compare(serverRes, localRes) > 0 || isBuildWar) {
            // Here true routes through askUpdateW3LocalPackage, which respects isShowDialog, and
            // false opens UpdateActivity unconditionally.
            if (forceUpdate) {
                askUpdateW3LocalPackage(apkInfo.getW3Version());
            } else {
                doUpdateW3LocalPackage(apkInfo.getW3Version());
            }
        }
    }


    private void showUpdateActivity(ApkVersion apkVersion, boolean haveUpdate, String message) {
        // The listener is told to cancel before the update screen starts.
        if(apkAndW3UpdateListener!=null) {
            apkAndW3UpdateListener.cancelUpdate();
        }

        UpdateActivity.start(apkVersion,haveUpdate);
    }

    /**
     * 询问是否更新
     */
    public void askUpdateW3LocalPackage(final ApkVersion apkVersion) {
        if (isShowDialog) {
            // Looper.prepare throws if this thread already has a Looper, and Looper.loop then
            // blocks this thread until the looper quits; both only happen when dialogs are
            // enabled.
            Looper.prepare();
            showUpdateActivity(apkVersion, true, textTool.getText(R.string.find_new_data));
            Looper.loop();
        }
    }

    /**
     * 询问是否更新
     */
    public void askUpdateApk(final ApkVersion apkVersion) {
        // Unlike the resource path, the looper is prepared and run even when dialogs are disabled,
        // leaving the calling thread blocked in loop.
        Looper.prepare();
        String message = textTool.getText(R.string.find_new_apk);
        if (isShowDialog) {
            showUpdateActivity(apkVersion, false, message);
        }
        Looper.loop();
    }

    /**
     * 更新资源包
     */
    public void doUpdateW3LocalPackage(final ApkVersion updateApk) {
        if(apkAndW3UpdateListener!=null){
            apkAndW3UpdateListener.cancelUpdate();
        }

        UpdateActivity.start(updateApk,true);
    }

    /**
     * 通知服务器重新创建war
     */
    public void createNewWarOnServer() {
        try {
            // The rebuild endpoint sits under the configured host context path and web content
            // path.
            String url = AppConfig.getHostContextPath() + AppConfig.getWebContentPath() + "/mobile/apk/buildwar";
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(url).get().build();
            OkHttpRequestThread t = new OkHttpRequestThread(client, request);
            t.start();
            // join makes the caller wait for the request thread; failures are only logged.
            t.join();
        } catch (Throwable e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onLoadApkInfoFailure() {
    }

    public void setApkAndW3UpdateListener(ApkAndW3UpdateListener apkAndW3UpdateListener) {
        if (this.apkAndW3UpdateListener != null) this.apkAndW3UpdateListener = null;
        this.apkAndW3UpdateListener = apkAndW3UpdateListener;
    }


}
