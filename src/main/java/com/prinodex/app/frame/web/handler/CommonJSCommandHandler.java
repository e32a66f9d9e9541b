/*
 * Handles a set of web-page commands chosen by the request's mode string, passing each to its own
 * private method. Some commands only start an activity or show a toast. Others answer through
 * mobile.onNativeResult using the request's callback id. Others read or change app state through
 * the inherited mainApp and appConfig fields. Several branches post their UI work through
 * runOnUiThread. A mode that matches no branch, including null, does nothing.
 */
package com.prinodex.app.frame.web.handler;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.prinodex.app.frame.AppConfig;
import com.prinodex.app.frame.MainApplication;
import com.prinodex.app.frame.R;
import com.prinodex.app.frame.auth.AuthService;
import com.prinodex.app.frame.choose.ChooseAppActivity;
import com.prinodex.app.frame.database.DbUtil;
import com.prinodex.app.frame.database.Item;
import com.prinodex.app.frame.deling.OpenDoorWebViewActivity;
import com.prinodex.app.frame.file.FileListActivity;
import com.prinodex.app.frame.nfc.NFCUtil;
import com.prinodex.app.frame.setting.SettingActivity;
import com.prinodex.app.frame.uni.UniContext;
import com.prinodex.app.frame.update.action.ApkInfoLoader;
import com.prinodex.app.frame.upload.UploadFileActivity;
import com.prinodex.app.frame.upload.manager.UploadMediaManager;
import com.prinodex.app.frame.upload.model.UploadMediaFile;
import com.prinodex.app.frame.util.ApkUtil;
import com.prinodex.app.frame.util.BrightnessUtil;
import com.prinodex.app.frame.util.DialogUtil;
import com.prinodex.app.frame.util.GsonUtils;
import com.prinodex.app.frame.util.IOUtils;
import com.prinodex.app.frame.util.NetWorkUtil;
import com.prinodex.app.frame.util.SkipUtil;
import com.prinodex.app.frame.util.ToastUtil;
import com.prinodex.app.frame.video.VideoActivity;
import com.prinodex.app.frame.web.JSCommand;
import com.prinodex.app.frame.web.JSCommandHandler;
import com.prinodex.app.frame.web.JSCommandRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一些行为的封装
 */
public class CommonJSCommandHandler extends JSCommandHandler {
    /**
     * Private, static and never reset, so the upload loading dialog is shown only on the first
     * openUploadFile call while this class stays loaded, across every handler instance.
     */
    private static int openCount = 0;

    @Override
    public void execute(JSCommandRequest request, Activity activity) {
        // The inherited mainApp field is refreshed from the application singleton before any
        // branch reads it.
        mainApp = MainApplication.getMainApp();
        String mode = request.getMode();

        // Each comparison puts the literal first, so a null mode fails every test without
        // throwing.
        if ("toastShort".equals(mode)) {
            // An empty or null message is dropped without a toast, and the same holds for
            // toastLong below.
            final String msg = request.getMessage();
            if (TextUtils.isEmpty(msg)) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.toastShort(msg);
                }
            });

        } else if ("toastLong".equals(mode)) {
            final String msg = request.getMessage();
            if (TextUtils.isEmpty(msg)) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.toastLong(msg);
                }
            });
        } else if ("finish".equals(mode)) {
            // 退出当前页面
            activity.finish();
        } else if ("finishToRoot".equals(mode)) {
            // 退出当前页面到主编页面
            SkipUtil.skipToRoot(activity);
        } else if ("deleteimage".equals(mode)) {
            // 清空图片
            IOUtils.deleteCacheFiles(mainApp);
        } else if ("openDownloadFileManager".equals(mode)) {
            // 打开文件
            openFile(activity);
        } else if ("openUploadFileManager".equals(mode)) {
            // 打开上传文件管理窗口
            openUploadFile(activity, request.getType());
        } else if ("jumpToSettings".equals(mode)) {
            // 设置页面
            openSetting(activity);
        } else if ("openMemo".equals(mode)) {
            openMemo(activity);
        } else if ("openCalendar".equals(mode)) {
            openCalendar(activity);
        } else if ("language".equals(mode)) {
            changeLanguage(activity);
        } else if ("uploadInfo".equals(mode)) {
            getUploadInfo(request);
        } else if ("setBrightness".equals(mode)) {
            setBrightness(request, activity);
        } else if ("sendSms".equals(mode)) {
            sendSms(request, activity);
        } else if ("nfcWrite".equals(mode)) {
            nfcWrite(request, activity);
        } else if ("reload".equals(mode)) {
            reload(request, activity);
        } else if ("href".equals(mode)) {
            href(request, activity);
        } else if ("update".equals(mode)) {
            update(request, activity);
        } else if ("exit".equals(mode)) {
            exit(request, activity);
        } else if ("unlock".equals(mode)) {
            unlock(request, activity);
        } else if ("webSet".equals(mode)) {
            webSet(request, activity);
        } else if ("authToken".equals(mode)) {
            authToken(request, activity);
        } else if ("mode".equals(mode)) {
            modeChange(request, activity);
        } else if ("dbitem".equals(mode)) {
            dbItem(request, activity);
        } else if ("playVideo".equals(mode)) {
            playVideo(request, activity);
        } else if ("uniMini".equals(mode)) {
            uniMini(request, activity);
        }

    }

    /**
     * Adds loginid, password and host to the request's own JSON object, changing it in place, then
     * opens the mini app with that object. Any exception, including one from put or openApp, is
     * printed and swallowed.
     */
    private void uniMini(JSCommandRequest request, Activity activity) {
        try {
            JSONObject jsonObject = request.getJsonObject();
            jsonObject.put("loginid", mainApp.getLoginID());
            jsonObject.put("password", mainApp.getPWD());
            jsonObject.put("host", AppConfig.getHostContextPath());

            UniContext.getInstance().openApp(activity, "__UNI__0000000", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The video url comes straight from the request and is passed on unchanged.
     */
    private void playVideo(JSCommandRequest request, Activity activity) {
        VideoActivity.start(activity, request.getUrl());
    }

    /**
     * Type "set" stores val under key and answers with the boolean result. Any other type,
     * including a missing one, reads the key instead. For example, reading a key with no stored
     * item gives "", which JSONObject.quote turns into the literal "" for the page.
     */
    private void dbItem(JSCommandRequest request, Activity activity) {
        JSONObject jsonObject = request.getJsonObject();
        String type = jsonObject.optString("type");
        String key = jsonObject.optString("key");
        if ("set".equals(type)) {
            final boolean result = DbUtil.setItem(key, jsonObject.optString("val"));
            // The boolean is concatenated as the bare word true or false, so the page receives a
            // JavaScript boolean.
            activity.runOnUiThread(() -> request.getJsInterface().getWebview().loadUrl("javascript:mobile.onNativeResult('" + request.getCallbackid() + "',"
                    + result + ")"));
        } else {
            Item item = DbUtil.getItem(key);
            final String result = item == null ? "" : item.getVal();
            activity.runOnUiThread(() -> request.getJsInterface().getWebview().loadUrl("javascript:mobile.onNativeResult('" + request.getCallbackid() + "',"
                    + JSONObject.quote(result) + ")"));
        }
    }

    /**
     * The token arrives in an asynchronous callback, so the activity is checked first; a finishing
     * activity gets no answer.
     */
    private void authToken(JSCommandRequest request, Activity activity) {
        AuthService.getInstance().getNewestToken((status, appId, token) -> {
            if(activity == null || activity.isFinishing()){
                return;
            }
            // token and appid go into a JSONObject so their values are escaped when the object is
            // written into the script.
            JSONObject object = new JSONObject();
            try {
                object.put("token", token);
                object.put("appid", appId);
                activity.runOnUiThread(() -> request.getJsInterface().getWebview().loadUrl("javascript:mobile.onNativeResult('" + request.getCallbackid() + "',"
                        + object.toString() + ")"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        });

    }

    /**
     * Only the exact value "offline" switches to offline mode; any other value, including a
     * missing one, starts online mode.
     */
    private void modeChange(JSCommandRequest request, Activity activity) {
        String modetype = request.getJsonObject().optString("modetype");
        if ("offline".equals(modetype)) {
            SkipUtil.startOffLineMode(activity);
        } else {
            SkipUtil.startOnLineMode(activity);
        }

    }

    /**
     * changeWebSet returns true when it applies the config; otherwise the user is told to scan the
     * correct QR code.
     */
    private void webSet(JSCommandRequest request, Activity activity) {
        String config = request.getJsonObject().optString("config");
        if (NetWorkUtil.changeWebSet(activity, appConfig, config)) {
            return;
        } else {
            activity.runOnUiThread(() -> ToastUtil.toastLong("请扫描正确二维码"));
        }
    }

    /**
     * Door opening only works inside OpenDoorWebViewActivity; from any other activity the user
     * gets a toast and nothing else happens.
     */
    private void unlock(JSCommandRequest request, Activity activity) {
        if (!(activity instanceof OpenDoorWebViewActivity)) {
            activity.runOnUiThread(() -> ToastUtil.toastLong("无法进行开门"));
            return;
        }
        String keys = request.getJsonObject().optString("keys");
        ((OpenDoorWebViewActivity) activity).openDoorByJSON(keys, request.getCallbackid());
    }

    private void exit(JSCommandRequest request, Activity activity) {
        // Without the noAsk key the default is false, so the user is asked before the app exits.
        boolean noAsk = request.getJsonObject().optBoolean("noAsk", false);
        if (noAsk) {
            mainApp.exit(activity);
        } else {
            mainApp.askExit(activity);
        }
    }

    /**
     * Both clear calls run before checkUpdate, which is then called with true.
     */
    private void update(JSCommandRequest request, Activity activity) {
        ApkUtil.clearUpdateListener();
        ApkInfoLoader.clear();
        ApkUtil.checkUpdate(activity, true);
    }

    /**
     * Reload is done by loading the WebView's current URL again, read at the moment the command
     * arrives.
     */
    private void reload(JSCommandRequest request, Activity activity) {
        WebView webview = request.getWebview();
        String reloadUrl = webview.getUrl();
        activity.runOnUiThread(()-> webview.loadUrl(reloadUrl));
    }

    private void href(JSCommandRequest request, Activity activity) {
        WebView webview = request.getWebview();
        final String loadUrl = request.getUrl();
        activity.runOnUiThread(()-> webview.loadUrl(loadUrl));
    }

    /**
     * Empty text is ignored. Type "text" writes a text record, and any other type writes the text
     * as a URI.
     */
    private void nfcWrite(JSCommandRequest request, Activity activity) {
        JSONObject jsonObject = request.getJsonObject();
        if (jsonObject == null) {
            return;
        }
        String text = jsonObject.optString("text");
        if (TextUtils.isEmpty(text)) {
            return;
        }

        String type = jsonObject.optString("type");
        if ("text".equals(type)) {
            NFCUtil.startWriteNFCActivity(activity, text);
        } else {
            NFCUtil.startWriteNFCUriActivity(activity, text);
        }

    }

    /**
     * A missing phone gives "smsto:" with no number, which leaves the recipient for the user to
     * enter; a missing body gives an empty message.
     */
    private void sendSms(JSCommandRequest request, Activity activity) {
        JSONObject jsonObject = request.getJsonObject();
        if (jsonObject == null) {
            return;
        }
        String phone = jsonObject.optString("phone");
        String text = jsonObject.optString("body");

        Uri uri = Uri.parse("smsto:" + phone);
        Intent it = new Intent(Intent.ACTION_SENDTO, uri);
        it.putExtra("sms_body", text);
        activity.startActivity(it);
    }

    private void setBrightness(JSCommandRequest request, Activity activity) {
        JSONObject jsonObject = request.getJsonObject();
        if (jsonObject == null) {
            return;
        }
        // optDouble returns NaN when the key is missing or not numeric, and that value is passed
        // on as is.
        double value = jsonObject.optDouble("value");
        BrightnessUtil.setScreenBrightness(activity,value);
    }

    /**
     * Counts the queued media files of the request's type and answers with {"size": n}; for
     * example, three queued files give {"size":3}.
     */
    private void getUploadInfo(JSCommandRequest request) {
        String type = request.getType();
        UploadMediaManager uploadMediaManager = UploadMediaManager.getInstance(mainApp);
        List<UploadMediaFile> mediaFiles = uploadMediaManager.getAllMediaFiles(type, true);
        Map<String, Object> map = new HashMap<>();
        map.put("size", mediaFiles.size());
        request.getJsInterface().getWebview().loadUrl("javascript:mobile.onNativeResult('" + request.getCallbackid() + "',"
                + GsonUtils.objToJson(map) + ")");
    }

    private void changeLanguage(Activity activity) {
        textTool.changeLanguageAsk(activity);
    }

    /**
     * The settings screen is started for a result under JSCommand.REQUEST_CODE_SETTING, so the
     * result comes back to the activity tagged with that code.
     */
    private void openSetting(Activity activity) {
        Intent intent = new Intent(activity, SettingActivity.class);
        activity.startActivityForResult(intent, JSCommand.REQUEST_CODE_SETTING);

    }

    /**
     * The memo app is the one stored under PROP_MEOM, with its class under PROP_MEOM_CLASS. With
     * no app stored, or when it fails to open, the user is sent to ChooseAppActivity to pick one.
     */
    private void openMemo(Activity activity) {
        String packageName = appConfig.getValue("PROP_MEOM", "");
        if (TextUtils.isEmpty(packageName)) {
            ToastUtil.toastMiddle(R.string.has_not_choose_app);
            ChooseAppActivity.startActivity(activity, "PROP_MEOM", false);
            return;
        }
        String className = appConfig.getValue("PROP_MEOM" + "_CLASS", "");
        // A successful open needs no further step, so only the failure branch acts.
        if (SkipUtil.openApp(activity, packageName, className)) {
        } else {
            ToastUtil.toastLong(R.string.openfiled_choose);
            ChooseAppActivity.startActivity(activity, "PROP_MEOM", false);

        }
    }

    /**
     * A configured calendar app is tried first. Otherwise the system calendar is opened through
     * its content URI with the time/epoch type. If that also fails, the user is asked to choose an
     * app.
     */
    private void openCalendar(Activity activity) {
        String packageName = appConfig.getValue("PROP_CALENDAR", "");
        if (!TextUtils.isEmpty(packageName)
                && SkipUtil.openApp(activity, packageName, appConfig.getValue("PROP_CALENDAR" + "_CLASS", ""))) {
            return;
        }
        // startActivity throws when no app handles the intent, which is what leads to the fallback
        // below.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            Uri uri = Uri.parse("content://com.android.calendar/");
            i.setDataAndType(uri, "time/epoch");
            activity.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.toastLong(R.string.openfiled_choose);
            ChooseAppActivity.startActivity(activity, "PROP_CALENDAR", false);

        }
    }


    private void openFile(Activity activity) {
        Intent intent = new Intent(activity, FileListActivity.class);
        activity.startActivity(intent);
    }

    /**
     * The loading dialog is gated by the static counter; the upload activity is started on every
     * call, with the type passed as an extra.
     */
    private void openUploadFile(Activity activity, String type) {
        if (openCount == 0) {
            Dialog loadingDialog = DialogUtil.getFileLoading(
                    activity, R.string.loading_point,
                    false);
            loadingDialog.show();
            openCount++;
        }
        Intent intent = new Intent(activity, UploadFileActivity.class);
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }


}
