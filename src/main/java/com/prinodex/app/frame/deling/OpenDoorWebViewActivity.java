/*
 * Web page activity that opens doors over Bluetooth LE through the OpenDoorUtil library. On create
 * it registers a Bluetooth state receiver and initialises the library. The page supplies keys as
 * JSON through openDoorByJSON, which stores the keys and the callback ID and then calls openDoor.
 * openDoor requests location permissions when the library is initialised, otherwise it retries
 * initialisation, and sdkOpenDoor hands the keys to the library. Progress arrives in onOpening,
 * which shows toasts and reports final statuses back to the page's JavaScript through
 * openCallback.
 */
package com.prinodex.app.frame.deling;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import norrira.com.cn.deling.bean.KeyInfo;
import norrira.com.cn.deling.homepage.core.OpenDoorUtil;

import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.request.ExplainScope;
import com.permissionx.guolindev.request.ForwardScope;
import com.prinodex.app.frame.util.GsonUtils;
import com.prinodex.app.frame.web.activity.PrinodexWebViewNoSwipeActivity;

import java.util.List;

import org.json.JSONObject;

public class OpenDoorWebViewActivity extends PrinodexWebViewNoSwipeActivity implements OpenDoorUtil.IOpenDoorCallBack {
    private final static String TAG = "OpenDoorWebViewActivity";

    private OpenDoorUtil openDoorUtils;
    private boolean initSuccess; // true 蓝牙初始化成功
    private boolean blueOpen;
    /**
     * Request code for the system dialog that asks to enable Bluetooth.
     */
    public static final int BLUETOOTH_REQUEST = -35;
    /**
     * This is static, so it counts across instances: each onCreate and each Bluetooth-off event
     * adds one. It decides whether initDL prompts to enable Bluetooth.
     */
    private static int openCount;
    private List<KeyInfo> keys;

    /**
     * 打开开门网页
     */
    public static void start(Activity activity, boolean isZoomEnabled,  String url, String title, int requestCode) {
        Intent intent = new Intent(activity, OpenDoorWebViewActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("canZoom", isZoomEnabled);
        intent.putExtra("activityname", activity.getClass());

        activity.startActivityForResult(intent, requestCode);
    }

    public static void start(Activity activity,
                             Long id,
                             String content, String callbackid,
                             String showleftbutton, String title, String menus,
                             boolean isZoomEnabled, boolean fullScreen,
                             boolean previewImage, String watermark, boolean isAuth,JSONObject sps) {
        Intent intent = new Intent(activity, OpenDoorWebViewActivity.class);
        intent.putExtra("JS_INTERFACE_ID", id);
        intent.putExtra("title", title);
        intent.putExtra("url", content);
        intent.putExtra("callbackid", callbackid);
        intent.putExtra("activityname", activity.getClass());
        intent.putExtra("showleftbutton", showleftbutton);
        intent.putExtra("canZoom", isZoomEnabled);
        intent.putExtra("menus", menus);
        intent.putExtra("fullScreen", fullScreen);
        intent.putExtra("previewImage", previewImage);
        intent.putExtra("watermark", watermark);
        intent.putExtra("isAuth", isAuth);
        intent.putExtra("sps", sps == null ? "" : sps.toString());

        // This overload always uses request code 5, unlike the other overload, which takes the
        // code from the caller.
        activity.startActivityForResult(intent, 5);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // It is incremented before initDL, so on the very first open the count is 1 and a -5
        // result does not prompt. Reopening the page, or Bluetooth turning off first, makes later
        // -5 results prompt.
        openCount++;
        // The builder exists before any scan, and onOpening later creates the dialog from it on
        // demand.
        builder = new LoadingDialog.Builder(this)
                .setCancelable(false);

        registerBluetoothReceiver();
        initDL();
    }

    /**
     * 第一步，注册监听蓝牙开启广播
     */
    private void registerBluetoothReceiver() {
        IntentFilter intent = new IntentFilter();
        intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBroadcastReceiver, intent);
    }

    /**
     * 第二步：初始化蓝牙库
     */
    private void initDL() {
        // 初始化openDoorUtils
        openDoorUtils = OpenDoorUtil.openDoorInit(this);
        // Case 0 marks success, -5 prompts to enable Bluetooth only after the first open, and -4
        // disables opening. Any other value only shows a failure toast. Only case 0 sets
        // initSuccess.
        int res = openDoorUtils.bleInit(this);
        switch (res) {
            case 0:
                // 初始化成功
                initSuccess();
                break;
            case -5:
                if (openCount > 1) {
                    openBluetooth();
                }
                break;
            case -4:
                showToast("您的手机不支持蓝牙4(ble),无法使用手机开门！");
                openDoorUtils.mEnableOpen = false;
                break;
            default:
                showToast("链接门锁失败，请关闭app后重试");
                break;
        }
    }

    private void initSuccess() {
        this.initSuccess = true;
        // 初始化成功
        openDoorUtils.mEnableBT = true;
        openDoorUtils.mEnableOpen = true;
    }

    /**
     * 第三步：弹窗提示是否开启蓝牙
     */
    private void openBluetooth() {
        // If the user enables Bluetooth, the STATE_ON broadcast runs initDL again.
        Intent enableBtIntent = new Intent(
                BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, BLUETOOTH_REQUEST);
    }

    @Override
    public void onOpening(int status, String info) {
        Log.e(TAG, "onOpening: " + status + ":" + info);
        String message = "";
        // Status 2 shows the loading dialog and then returns at the empty-message check. Every
        // other listed status sets a message that is toasted, closes the dialog and is sent to the
        // page. Statuses that are not listed are ignored.
        switch (status) {
            case 2:
                //开始扫描设备
                showToast("开始扫描设备");
                if (dialog == null) {
                    // The dialog is created once and reused for later scans.
                    dialog = builder.create();
                }
                dialog.show();
                break;
            case 0:
                //蓝牙未开启
                message = "蓝牙未开启";
                break;
            case 1:
                message = "您所在的楼栋暂不支持手机开门";
                break;
            case 8:
                message = "开门成功";
                break;
            case 9:
                message = "开门失败，请重新开门";
                break;
            case 3:
                message = "蓝牙连接超时，请重新开门";
                break;
            case 4:
                message = "蓝牙连接失败，请重新开门";
                break;
            case 5:
                message = "未检测到蓝牙信号，请重新开门";
                break;
            case 7:
                message = "蓝牙信号弱，请重新开门";
                break;
            case 6:
                message = "您没有这道门的钥匙";
                break;
        }
        if (TextUtils.isEmpty(message)) {
            return;
        }
        showToast(message);
        cancelLoadingDialog();
        openCallback(status, message);
    }

    /**
     * 点击打开门的回调，回调给js
     *
     * @param code 开门状态码
     * @param msg  提示信息
     */
    private void openCallback(int code, String msg) {
        try {
            String pid = openDoorUtils.openPid;
            pid = pid == null ? "" : pid;
            String deviceStr = mainApp.getDeviceInfo();
            JSONObject json = new JSONObject();

            int result = 1;
            // Only status 8 is reported as result 0. Every other status, including the 1 that
            // openDoorByJSON uses for missing keys, gives 1.
            if (code == 8) {
                result = 0;
            }
            json.put("device", deviceStr);
            json.put("result", result);
            json.put("text", msg);
            json.put("pid", pid);
            Log.e(TAG, "openCallback: " + json);
            // JSONObject.quote turns the callback ID into a JavaScript string literal. A null ID
            // becomes the text "null" through String.valueOf.
            webview.loadUrl("javascript:mobile.onNativeResult(" + JSONObject.quote(String.valueOf(doorOpenCallbackId)) + "," + json.toString() + ")");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelLoadingDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate before the library is released.
        unregisterReceiver(mBroadcastReceiver);
        openDoorUtils.onDestroy();
        super.onDestroy();
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Defaults to 0 when the extra is missing, which matches neither STATE_OFF nor
                // STATE_ON.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        showToast("蓝牙已关闭");
                        // Raising openCount makes the next -5 result from initDL prompt to enable
                        // Bluetooth.
                        openCount++;
                        initSuccess = false;
                        openDoorUtils.mEnableBT = false;
                        break;
                    //蓝牙开启
                    case BluetoothAdapter.STATE_ON:
                        openDoorUtils.mEnableBT = true;
                        // Initialising again lets initSuccess become true once the library reports
                        // success.
                        initDL();
                        break;
                }
            }
        }
    };
    private LoadingDialog.Builder builder;
    private LoadingDialog dialog;
    private String doorOpenCallbackId;

    public void showToast(final String str) {
        // Posted to the UI thread so that showToast can be called from any thread.
        runOnUiThread(() -> {
            Toast.makeText(OpenDoorWebViewActivity.this, str, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * 根据钥匙列表开门
     */
    public void openDoor(List<KeyInfo> list) {
        // When initialised, location permissions are requested first, and the door is opened only
        // if all of them are granted. A denial ends without further action apart from the
        // PermissionX dialogs.
        if (initSuccess) {
            PermissionX.init(this)
                    .permissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS)
                    .explainReasonBeforeRequest()
                    .onExplainRequestReason((ExplainScope scope, List<String> deniedList) -> {
                        scope.showRequestReasonDialog(deniedList, "开门需要授权定位权限", "允许", "不允许");
                    }).onForwardToSettings((ForwardScope scope, List<String> deniedList) -> {
                scope.showForwardToSettingsDialog(deniedList, "您需要到系统设置授权定位权限", "确定", "取消");
            }).request((allGranted, grantedList, deniedList) -> {
                if (allGranted) {
                    sdkOpenDoor();
                }
            });

        } else {
            // Retries initialisation. If it now succeeds, nothing more happens in this call.
            initDL();
            if (!initSuccess) {
                // Bluetooth is off: OpenDoorUtil tells the page so.
                sdkOpenDoor();
            }
        }
    }

    private void sdkOpenDoor() {
        // Reads the keys field stored by openDoorByJSON.
        if (keys != null && !keys.isEmpty()) {
            // The keys are set right before each open so the library uses the latest list.
            runOnUiThread(() -> {
                openDoorUtils.setMyKeys(keys);
                //点击开门按钮后执行
                openDoorUtils.openTheDoorByClick();
            });
        } else {
            showToast("开门失败，未获取到门锁信息，或未认证用户");
        }
    }


    public void openDoorByJSON(String json, String callbackId) {
        try {
            // The callback ID is stored first so that even the empty-keys failure below reaches
            // the right page callback.
            doorOpenCallbackId = callbackId;
            // Malformed JSON throws into the catch, which only shows a toast and does not call
            // back to the page.
            keys = GsonUtils.jsonToList(json, KeyInfo.class);
            if (keys.isEmpty()) {
                showToast("开门失败，未获取到门锁信息，或未认证用户");
                openCallback(1, "开门失败，未获取到门锁信息，或未认证用户");
                return;
            }
            openDoor(keys);
        } catch (Exception e) {
            e.printStackTrace();
            showToast("门锁信息异常，请联系管理员");
        }
    }
}
